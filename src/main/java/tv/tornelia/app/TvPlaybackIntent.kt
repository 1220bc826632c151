package tv.tornelia.app

// The viewer's play/pause choice. Observations while scrubbing do not
// change it; startFile returns it to autoplay.
class TvPlaybackIntent {
    var shouldPlay = true
        private set

    fun startFile() {
        shouldPlay = true
    }

    fun observe(playWhenReady: Boolean, scrubbing: Boolean) {
        if (!scrubbing) shouldPlay = playWhenReady
    }

    /**
     * A scrub's earlier play state wins over playWhenReady; with neither given the current choice
     * is kept.
     */
    fun preserve(playWhenReady: Boolean?, scrubWasPlaying: Boolean? = null) {
        shouldPlay = scrubWasPlaying ?: playWhenReady ?: shouldPlay
    }
}
