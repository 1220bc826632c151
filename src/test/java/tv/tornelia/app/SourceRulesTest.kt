/*
 * Checks source ranking and automatic choice: DiscoveredSource values built from JSON are ranked
 * against PlaybackCapabilities, filtered to automatic candidates, and drawn from a pool that stops
 * after a set count. Owned files are ranked against per-provider bandwidth budgets and the
 * runtime. The last test sends requests through MediaTransport's client and checks UrlPolicy's
 * rules on which URLs may carry the device token.
 */
package tv.tornelia.app

import java.io.IOException
import okhttp3.Request
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tv.tornelia.standin.StandIn

@RunWith(RobolectricTestRunner::class)
class SourceRulesTest {
    /**
     * autoPlayable is always true, size and languageScore default to 0, and a missing release
     * becomes JSON null.
     */
    private fun source(id: String, label: String, provider: String = "torbox", release: String? = null, size: Long = 0, score: Int = 0) =
        DiscoveredSource.from(JSONObject().put("id", id).put("provider", provider).put("label", label).put("autoPlayable", true)
            .put("sizeBytes", size).put("languageScore", score).put("releaseKey", release ?: JSONObject.NULL))

    @Test
    fun rankingReadsTheReleaseLabelAgainstTheDeviceCapabilities() {
        val hevc = PlaybackCapabilities(mapOf("h264" to VideoDecoderSupport(1080, 1080), "hevc" to VideoDecoderSupport(2160, 1080)), 2160)
        val ranked = SourceSelectionPolicy.rankedSources(listOf(
            source("cam", "Film.2024.1080p.HDCAM.x264"),
            source("uhd", "Film.2024.2160p.WEB-DL.x265"),
            source("sd", "Film.2024.720p.WEB-DL.x264"),
            source("dv", "Film.2024.2160p.DV.HEVC"),
        ), hevc)
        // The cam release ranks last despite being 1080p, and the DV release ranks below the 720p
        // one.
        assertEquals(listOf("uhd", "sd", "dv", "cam"), ranked.map { it.id })
        // The conservative default decodes only H.264 up to 1080p, so the 4K HEVC release drops.
        assertEquals(listOf("sd"), SourceSelectionPolicy.automaticSources(ranked).map { it.id })
        // The quality argument 1080 replaces the 2160 read from the label, while HDR10+ reads as
        // hdr10 and 60fps as 60.
        assertEquals(SourceVideoProfile("hevc", 1080, "hdr10", 60), SourceVideoProfile.from("Show.S01E02.2160p.HDR10+.60fps.x265", quality = 1080))
        // A label with no codec, height or rate gives unknown, 0, null and 0.
        assertEquals(SourceVideoProfile("unknown", 0, null, 0), SourceVideoProfile.from("Show.S01.DVDRip"))
    }

    @Test
    fun automaticChoiceRotatesProvidersAcrossReleasesAndSkipsExcludedOnes() {
        val sources = listOf(
            source("a-tb", "A.1080p.x264", "torbox", "a"), source("a-rd", "A.1080p.x264", "real-debrid", "a"),
            source("b-tb", "B.1080p.x264", "torbox", "b"), source("b-rd", "B.1080p.x264", "real-debrid", "b"),
        )
        // Providers alternate across releases: a on torbox, then b on real-debrid, then the
        // remaining copies.
        assertEquals(listOf("a-tb", "b-rd", "a-rd", "b-tb"), SourceSelectionPolicy.automaticSources(sources).map { it.id })
        assertEquals(listOf("a-tb", "b-tb"), SourceSelectionPolicy.automaticSources(sources, setOf("real-debrid")).map { it.id })
        // After two takes it returns null even with sources left.
        val pool = AutomaticChoicePool(sources, 2, DiscoveredSource::provider)
        assertEquals("a-tb", pool.take(emptySet())?.id)
        assertEquals("b-tb", pool.take(setOf("real-debrid"))?.id)
        assertEquals(null, pool.take(emptySet()))
        // A 402 stops the automatic run, a provider rate limit skips that provider, and an
        // unavailable source moves on to the next.
        assertEquals(AutoSourceFailure.STOP, SourceSelectionPolicy.failureDisposition(402, "subscription_required"))
        assertEquals(AutoSourceFailure.SKIP_PROVIDER, SourceSelectionPolicy.failureDisposition(503, "provider_rate_limit"))
        assertEquals(AutoSourceFailure.NEXT_SOURCE, SourceSelectionPolicy.failureDisposition(404, "source_unavailable"))
    }

    @Test
    fun ownedFilesOutOfReachOfTheBudgetRankBehindOnesThatFit() {
        fun file(id: String, name: String, size: Long) = LibraryFile(id, name, name, "torbox", "mp4", size, true, 0, 0, false)
        // Over 120 minutes, 3 GB needs about 3.3 Mbit/s, within the 8 Mbit/s torbox budget, while
        // 30 GB needs about 33 Mbit/s and ranks behind; the AV1 file is not in the result.
        val owned = SourceSelectionPolicy.automaticOwned(listOf(
            file("big", "Film.1080p.BluRay.x264.mp4", 30_000_000_000), file("small", "Film.1080p.WEB-DL.x264.mp4", 3_000_000_000),
            file("av1", "Film.1080p.AV1.mp4", 2_000_000_000),
        ), runtimeMinutes = 120, bandwidthBudgets = mapOf("torbox" to 8_000_000))
        assertEquals(listOf("small", "big"), owned.map { it.id })
    }

    @Test
    fun theDeviceTokenGoesOnlyToTheServersOwnOrigin() {
        StandIn.start()
        StandIn.reset()
        val server = BuildConfig.DEFAULT_SERVER_URL
        val client = MediaTransport.client(server, StandIn.CREDENTIAL)
        // Both requests carry a leaked header; the recorded values show the credential sent to the
        // server and no header sent elsewhere.
        client.newCall(Request.Builder().url("$server/media/probe.mp4").header("Authorization", "Bearer leaked").build()).execute().close()
        client.newCall(Request.Builder().url("https://image.tmdb.org/t/p/w342/probe.png").header("Authorization", "Bearer leaked").build()).execute().close()
        assertEquals(listOf("Bearer ${StandIn.CREDENTIAL}", null), StandIn.mediaRequests.map { it.second })
        // Plain http to the server's host fails with IOException.
        assertThrows(IOException::class.java) { client.newCall(Request.Builder().url("http://beta.media-server.example/media/probe.mp4").build()).execute() }
        // Case and the explicit port 443 are ignored, but a longer host that only begins with the
        // server's name does not match.
        assertTrue(UrlPolicy.sendDeviceToken("https://BETA.media-server.example:443/x", server))
        assertFalse(UrlPolicy.sendDeviceToken("https://beta.media-server.example.evil/x", server))
        // A non-default port is refused when the second argument is false.
        assertThrows(IllegalArgumentException::class.java) { UrlPolicy.server("https://beta.media-server.example:8443", false) }
    }
}
