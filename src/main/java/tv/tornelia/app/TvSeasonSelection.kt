/*
 * Guards an asynchronous season load with one current ticket: select issues or reuses a Ticket,
 * and only that ticket can settle the phase through ready or failed, or pass canActivate. A new
 * ticket or clear makes every earlier ticket stale, because Ticket equality is by identity.
 */
package tv.tornelia.app

class TvSeasonSelection {
    enum class Phase { LOADING, READY, ERROR }
    class Ticket internal constructor(val titleId: String, val season: Int)

    private var current: Ticket? = null
    var phase = Phase.LOADING
        private set

    fun select(titleId: String, season: Int, ready: Boolean = false): Ticket {
        require(titleId.isNotBlank() && season > 0)
        // A repeated non-ready request for the season already loading reuses its ticket rather
        // than superseding it.
        if (!ready && loading(titleId, season)) return current!!
        phase = if (ready) Phase.READY else Phase.LOADING
        return Ticket(titleId, season).also { current = it }
    }

    fun owns(ticket: Ticket) = current == ticket
    fun loading(titleId: String, season: Int) =
        phase == Phase.LOADING && current?.titleId == titleId && current?.season == season
    fun canActivate(ticket: Ticket) = owns(ticket) && phase == Phase.READY
    fun ready(ticket: Ticket) = settle(ticket, Phase.READY)
    fun failed(ticket: Ticket) = settle(ticket, Phase.ERROR)
    fun clear() { current = null; phase = Phase.LOADING }

    /**
     * Settles only once, and only from LOADING; later calls return false.
     */
    private fun settle(ticket: Ticket, next: Phase) =
        owns(ticket) && phase == Phase.LOADING && run { phase = next; true }

    companion object {
        fun validSeason(titleId: String, requested: Int, season: CatalogSeason?): Boolean =
            season?.number == requested &&
                season.episodes.all { it.number > 0 && it.season == requested && it.id == "$titleId-s$requested-e${it.number}" } &&
                season.episodes.map { it.id }.distinct().size == season.episodes.size
    }
}
