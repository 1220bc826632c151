package tv.tornelia.app

import android.view.View
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import tv.tornelia.standin.ArchiveSigningPackageManager
import tv.tornelia.standin.Host
import tv.tornelia.standin.StandIn

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = Host.QUALIFIERS, shadows = [ArchiveSigningPackageManager::class])
class ProviderModeTest {
    private val connection = "3f6c1b2a-8d4e-4f0a-9b7c-5e2d1a0f4c6b"
    private val version = "cv1_StandInRealDebridCredentialVersion_0001"
    private val credential = RdDeviceCredential(connection, version, "standin-rd-api-key-7KQ2M9XW4P")

    @Before
    fun reset() = StandIn.reset()

    /**
     * This returns "status code", such as "402 subscription_required". The test fails if no
     * ApiFailure is thrown.
     */
    private fun failure(action: () -> Any?) = assertThrows(ApiFailure::class.java) { action() }.let { "${it.status} ${it.code}" }

    private fun library(): Host = Host().also { it.activity.catalog!!.open("My Library") }

    @Test
    fun myLibraryReadsTheProviderThroughTheGatewayOnlyWhenStatusAdvertisesIt() {
        var host = library()
        // Without device mode, the provider's download is not listed.
        assertFalse(host.waitFor("Harbor Lights").contains("Deadline at Dawn Harbor"))
        host.close()

        StandIn.deviceMode = true
        host = library()
        val screen = host.waitFor("Deadline at Dawn Harbor 2019 1080p BluRay x264-AMIABLE")
        // The blanked id rules leave every provider id "": both downloads get one item id, so only the first is
        // listed, the torrent's files can't be read, and none of the server's own files show.
        assertFalse(screen, listOf("Lantern", "Quiet Kitchen", "Harbor Lights").any { it in screen })
        val owned = host.activity.api("/api/tv/candidates", JSONObject().put("titleId", "tmdb-movie-1004").put("kind", "movie"), emptyMap())
        assertEquals(listOf("Deadline.at.Dawn.Harbor.2019.1080p.BluRay.x264-AMIABLE.mkv"), owned.getJSONArray("items").let { items ->
            List(items.length()) { items.getJSONObject(it).getString("fileName") } })
        // The empty field before the index is the blank provider id.
        host.activity.catalog!!.contents.findViewWithTag<View>("file:$connection:rd-download::0").performClick()
        // Opening the listed download ends in 404 item_not_found, shown to the user.
        host.waitFor("Something went wrong (404 item_not_found).")
        // A discovered Real-Debrid source is prepared on the device: unpaid, the server refuses first; paid, the
        // magnet is added and reading the new torrent stops at its blank id.
        val prepare = { host.activity.api("/api/tv/discovery/prepare", JSONObject().put("sourceId", "rd-lantern-1080"), emptyMap()) }
        assertEquals("402 subscription_required", failure(prepare))
        StandIn.markPaid()
        assertEquals("502 provider_response", failure(prepare))
        host.close()

        // With a Retry-After set, the provider answers 429. The library still renders, empty, with
        // the busy notice.
        StandIn.providerRetryAfter = "30"
        host = library()
        host.waitFor("Your library is empty.")
        host.waitFor("Real-Debrid is busy. Wait a moment before trying again.")
        host.close()
    }

    @Test
    fun theLedgerKeepsTheFirstIntentAndTheRepositoryRecoversAnInterruptedMagnetAdd() {
        val ledger = RdWriteLedger.memory()
        ledger.put("a", RdWriteIntent("create", "plan-1", setOf("known")))
        // A different intent under a taken key throws, and the first intent stays.
        assertThrows(RdWriteLedgerConflict::class.java) { ledger.put("a", RdWriteIntent("link", "plan-2")) }
        assertEquals(RdWriteIntent("create", "plan-1", setOf("known")), ledger.get("a"))
        ledger.put("b", RdWriteIntent("selection", "plan-1"))
        ledger.put("c", RdWriteIntent("selection", "plan-2"))
        // find matches both kind and plan, so plan-2's selection is left out.
        assertEquals(listOf(RdWriteIntent("selection", "plan-1")), ledger.find("selection", "plan-1"))
        ledger.remove("a")
        // Once removed, the key takes a new intent.
        ledger.put("a", RdWriteIntent("link", "plan-2"))

        StandIn.start()
        val hash = "0123456789abcdef0123456789abcdef01234567"
        val plan = RdDiscoveryPlan("rd-x", connection, version, hash, null, "Film.2020.1080p.mkv",
            JSONObject().put("title", "Film").put("type", "movie").put("year", 2020), JSONObject())
        // This key must be the repository's own scope for the seeded "create" intent to be found
        // and later cleared.
        val scope = RdWriteLedger.hash("$connection|$version|$hash")
        val writes = RdWriteLedger.memory().apply { put(scope, RdWriteIntent("create", "plan-x")) }
        // The factory hands back this same ledger, so the test reads the repository's writes.
        val repository = RdRepository(ledgerFactory = { writes })
        val api = RdApiClient()
        fun added() = RdRepository.objects(api.request(credential, "torrents") as JSONArray).count { it.getString("hash") == hash }
        // The interrupted add never reached the provider: uncertain, the intent stays and no magnet is added again.
        assertEquals("409 provider_write_uncertain", failure { repository.prepare(credential, plan, null, { true }) })
        assertEquals(RdWriteIntent("create", "plan-x"), writes.get(scope))
        assertEquals(0, added())
        // It did reach the provider: the one new torrent is adopted and the intent cleared, then reading the torrent
        // stops at its blank id.
        api.request(credential, "torrents/addMagnet", form = mapOf("magnet" to hash))
        assertThrows(IllegalArgumentException::class.java) { repository.prepare(credential, plan, null, { true }) }
        assertNull(writes.get(scope))
        assertEquals(1, added())
    }

    @Test
    fun theApiClientMapsTheProvidersStatusesAndHonoursItsRateLimits() {
        StandIn.start()
        var clock = 1_000_000L
        // The last argument allows three requests a minute on the injected clock.
        val api = RdApiClient("https://api.real-debrid.com/rest/1.0/".toHttpUrl(), RdApiClient.transport(), { clock }, 3)
        assertEquals("standin", (api.request(credential, "user") as JSONObject).getString("username"))
        assertEquals("409 provider_authentication", failure { api.request(RdDeviceCredential(connection, version, "not-the-key"), "user") })
        assertEquals("502 provider_unavailable", failure { api.request(credential, "torrents/info/UNKNOWN") })
        // Three requests a minute: the fourth fails here without reaching the provider, until the minute has passed.
        assertEquals("429 provider_rate_limit", failure { api.request(credential, "user") })
        clock += 60_000
        // After 60_000 ms, a new minute's allowance begins.
        assertTrue(api.request(credential, "downloads") is JSONArray)
        // The provider's 429 sets a cooldown from Retry-After, clamped to 600 s; a date or none means 60 s.
        for ((retryAfter, seconds) in listOf("900" to 600, "Wed, 21 Oct 2026 07:28:00 GMT" to 60, "" to 60)) {
            StandIn.providerRetryAfter = retryAfter
            assertEquals("429 provider_rate_limit", failure { api.request(credential, "user") })
            // Cleared so the request after the cooldown is answered normally.
            StandIn.providerRetryAfter = null
            // One ms short of the cooldown is still refused, and the next ms lets the request
            // through. With "900", that is 600 s.
            clock += seconds * 1000L - 1
            assertEquals(retryAfter, "429 provider_rate_limit", failure { api.request(credential, "user") })
            clock += 1
            api.request(credential, "user")
        }
    }
}
