package tv.tornelia.app

/**
 * Adapts the transport's confirmationFor to a plain function type so callers need no reference to
 * the transport.
 */
internal class ProgressConfirmation(private val receiver: TvProgressTransport) :
    (PendingTvProgress, Boolean) -> Boolean {
    override fun invoke(pending: PendingTvProgress, accepted: Boolean): Boolean =
        receiver.confirmationFor(pending, accepted)
}
