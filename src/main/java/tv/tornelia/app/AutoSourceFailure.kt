/*
 * Declares three constants, NEXT_SOURCE, SKIP_PROVIDER and STOP, with no behaviour of their own.
 */
package tv.tornelia.app

enum class AutoSourceFailure { NEXT_SOURCE, SKIP_PROVIDER, STOP }
