/*
 * Checks TvEpisodeLookup's next, exact and first against one show. The fetch returns full episodes
 * only for the season named in the query, and the date source is fixed at "2026-12-13". fetched
 * records every query so the tests can count season loads.
 */
package tv.tornelia.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class EpisodeRulesTest {
    private val id = "tmdb-tv-77"

    // Seasons 1 (3 episodes) and 2 (2 episodes, the second unaired); episodes come only with their season.
    private val episodes = mapOf(
        1 to listOf(episode(1, 1), episode(1, 2), episode(1, 3)),
        2 to listOf(episode(2, 1, "2026-01-01"), episode(2, 2, "2027-05-01")),
    )
    private val fetched = mutableListOf<Map<String, String>>()
    /**
     * Each call builds one page holding the show with all its seasons, but with episodes only in
     * the season it was asked for.
     */
    private val lookup = TvEpisodeLookup({ query ->
        fetched += query
        val asked = query["season"]?.toInt()
        val seasons = episodes.map { (number, list) -> CatalogSeason(number, "Season $number", list.size, if (number == asked) list else emptyList()) }
        CatalogPage(listOf(CatalogTitle(id, "tv", "Show", "", "", 2020, 0.0, emptyList(), 40, "", "", "", emptyList(), seasons, true)), false, 1)
    }, { "2026-12-13" })

    private fun episode(season: Int, number: Int, date: String? = null) = CatalogEpisode("$id-s$season-e$number", number, season, "E$number", "", "", 40, date)
    private fun catalog(season: Int, number: Int) = LibraryCatalog(id, "Show", "tv", "", "", season, number)

    @Test
    fun nextEpisodeStaysInTheSeasonThenLoadsTheNextOne() {
        assertEquals("$id-s1-e3", lookup.next(catalog(1, 2))?.episode?.id)
        assertEquals(listOf("1"), fetched.map { it["season"] })
        // Past the last episode of a season, the lookup loads that season again and then season 2,
        // so the queries run 1, 1, 2.
        assertEquals("$id-s2-e1", lookup.next(catalog(1, 3))?.episode?.id)
        assertEquals(listOf("1", "1", "2"), fetched.map { it["season"] })
    }

    @Test
    fun unairedAndMissingEpisodesGiveNoTarget() {
        // S2 E2 airs on 2027-05-01, after the fixed date, so it is neither a next nor an exact
        // target; S1 E9 does not exist.
        assertNull(lookup.next(catalog(2, 1)))
        assertNull(lookup.next(catalog(2, 2)))
        assertNull(lookup.exact(catalog(2, 2)))
        assertNull(lookup.exact(catalog(1, 9)))
        assertEquals("$id-s1-e2", lookup.exact(catalog(1, 2))?.episode?.id)
        assertEquals("$id-s1-e1", lookup.first(id)?.episode?.id)
        assertNull(lookup.first("tmdb-movie-77"))
    }
}
