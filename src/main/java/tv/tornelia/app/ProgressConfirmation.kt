/*
 * Adapts the transport's confirmationFor into a function taking pending progress and an acceptance
 * flag.
 */
package tv.tornelia.app

internal class ProgressConfirmation(private val transport: TvProgressTransport) :
    (PendingTvProgress, Boolean) -> Boolean {
    override fun invoke(pending: PendingTvProgress, accepted: Boolean): Boolean =
        transport.confirmationFor(pending, accepted)
}
