/*
 * Tracks whether one media item, for one owner scope, should play while playback recovers. request
 * records explicit user intent and bumps intentRevision. observe copies player state only when no
 * recovery is pending and the user is not scrubbing. beginPending and complete bracket a recovery,
 * and cancel ends the session for good.
 */
package tv.tornelia.app

class TvPlaybackRecoverySession(
    val mediaKey: String,
    val ownerScope: String,
    initialShouldPlay: Boolean,
) {
    var intentRevision: Long = 0
        private set

    var pending: Boolean = false
        private set

    var active: Boolean = true
        private set

    var shouldPlay: Boolean = initialShouldPlay
        private set

    init {
        // Each check throws IllegalArgumentException when it fails.
        require(mediaKey.isNotBlank() && mediaKey.length <= 512 && mediaKey.none(Char::isISOControl))
        require(ownerScope.isNotBlank() && ownerScope.length <= 512 && ownerScope.none(Char::isISOControl))
    }

    fun matches(mediaKey: String, ownerScope: String): Boolean =
        active && this.mediaKey == mediaKey && this.ownerScope == ownerScope

    fun beginPending(playWhenReady: Boolean? = null) {
        if (!active) return
        // Only the first call of a pending stretch records playWhenReady; later calls keep that
        // value.
        if (!pending && playWhenReady != null) shouldPlay = playWhenReady
        pending = true
    }

    fun request(play: Boolean? = null): Boolean? {
        if (!active) return null
        // A null argument toggles, so true becomes false.
        val nextValue = play ?: !shouldPlay
        shouldPlay = nextValue
        intentRevision++
        return nextValue
    }

    fun observe(playWhenReady: Boolean, scrubbing: Boolean = false) {
        // While pending, player reports cannot overwrite the recorded intent.
        if (!active || pending || scrubbing) return
        shouldPlay = playWhenReady
    }

    fun complete() {
        if (active) pending = false
    }

    /**
     * Nothing sets active back to true, so every later call is ignored or returns null or false.
     */
    fun cancel() {
        active = false
        pending = false
    }
}
