/*
 * Wraps CatalogUi.loadSeasonEpisodesOnTicket as a no-argument callback, fixing the episode list
 * view, season panel binding, selection ticket, episode and title at construction so that later
 * invocations see exactly these values.
 */
package tv.tornelia.app

import android.widget.LinearLayout

class LoadSeasonEpisodesOnTicketCallback : Function0<Any?> {
    @JvmField val episodes: LinearLayout
    @JvmField val panel: CatalogUi.SeasonPanelBinding
    @JvmField val ui: CatalogUi
    @JvmField val title: CatalogTitle
    @JvmField val ticket: TvSeasonSelection.Ticket
    @JvmField val video: CatalogEpisode

    override fun invoke(): Any? {
        return CatalogUi.loadSeasonEpisodesOnTicket(this.episodes, this.ui, this.panel, this.ticket, this.video, this.title)
    }

    constructor(episodes: LinearLayout, ui: CatalogUi, panel: CatalogUi.SeasonPanelBinding, ticket: TvSeasonSelection.Ticket, video: CatalogEpisode, title: CatalogTitle) {
        this.episodes = episodes
        this.ui = ui
        this.panel = panel
        this.ticket = ticket
        this.video = video
        this.title = title
    }
}
