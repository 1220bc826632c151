/*
 * Holds a server, a credential and a revision number, all read-only.
 */
package tv.tornelia.app

internal class TvDeviceConnectionSnapshot(val server: String, internal val credential: String, val revision: Long)
