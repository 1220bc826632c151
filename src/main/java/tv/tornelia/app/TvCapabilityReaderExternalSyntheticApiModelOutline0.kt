/*
 * Declares an empty class that has no state or behavior.
 */
package tv.tornelia.app

class TvCapabilityReaderExternalSyntheticApiModelOutline0
