/*
 * Tests the update path from the offer through to the installer. UI tests start a Host, wait for
 * home, pass the idle delay and answer the dialogs with keys, then read the tornelia-updates
 * preferences, the started intents and the cached APK. The lower tests call TvUpdateClient
 * directly with a directory, an archive inspector and the installed version code, and outcome
 * turns a TvUpdateException into its Reason, so each assert compares either a result or a reason.
 */
package tv.tornelia.app

import android.content.Intent
import android.os.Looper.getMainLooper
import android.provider.Settings
import android.view.View
import android.widget.ProgressBar
import java.io.File
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import tv.tornelia.app.TvUpdateException.Reason
import tv.tornelia.standin.ArchiveSigningPackageManager
import tv.tornelia.standin.Host
import tv.tornelia.standin.StandIn

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = Host.QUALIFIERS, shadows = [ArchiveSigningPackageManager::class])
class UpdateTest {
    @Before
    fun reset() = StandIn.reset()

    /**
     * Returns only once home shows The Lantern Thief.
     */
    private fun start() = Host().also { it.waitFor("The Lantern Thief") }

    /** Passes the updater's idle delay, then waits for the offer. */
    private fun offer(host: Host): String {
        // Advances the main looper's clock by 3 s without real waiting.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3))
        return host.waitFor("TorneLia TV 0.7.0-beta.10 is ready.")
    }

    @Test
    fun idleOfferLaterSnoozesSettingsOffersAgainAndACorruptFileIsRefused() {
        val host = start()
        val offered = offer(host)
        // Size rounds up to whole MB; the unprompted offer focuses Later.
        assertTrue(offered, "Installed: 0.7.0-beta.9" in offered && "Download: 1 MB" in offered && "> Later" in offered)
        // Center activates the focused Later button.
        host.key("DPAD_CENTER")
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        val updates = host.activity.getSharedPreferences("tornelia-updates", 0)
        // Later stores the offered version code 38.
        assertEquals(38L, updates.getLong("later_version", 0))
        host.activity.catalog!!.open("Settings")
        // A manual check from Settings focuses Update instead of Later.
        host.activity.window.decorView.findViewWithTag<View>("check-updates").performClick()
        assertTrue(host.waitFor("0.7.0-beta.10 is ready.").contains("> Update"))
        // Changing one byte of the served APK after the offer makes the download's hash differ
        // from the release's.
        StandIn.updateApk = StandIn.updateApk.copyOf().also { it[100] = (it[100] + 1).toByte() }
        host.key("DPAD_CENTER")
        host.waitFor(Reason.HASH_MISMATCH.message)
        host.close()
    }

    @Test
    fun aVerifiedDownloadGoesThroughTheInstallPermissionToTheInstaller() {
        val host = start()
        val packages = shadowOf(host.activity.packageManager)
        val apk = File(host.activity.cacheDir, "updates/tornelia-38.apk")
        offer(host)
        // Right moves focus from Later to Update.
        host.key("DPAD_RIGHT")
        host.key("DPAD_CENTER")
        val bar = ShadowDialog.getShownDialogs().firstNotNullOf { it.window?.decorView?.findViewWithTag<ProgressBar>("tv-update-progress") }
        // The bar reads 1_000 once it is found.
        assertEquals(1_000, bar.progress)
        host.waitFor("allow TorneLia TV to install apps")
        positive(host)
        // Without install permission, the positive button opens unknown-sources settings for this
        // package.
        val settings = shadowOf(host.activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals("package:tv.tornelia.app", settings.dataString)
        packages.setCanRequestPackageInstalls(true)
        // Pause and resume bring the activity back the way it would return from settings, and the
        // offer reappears after 3 s of idle.
        host.controller.pause().resume()
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3))
        host.waitFor("Install TorneLia TV 0.7.0-beta.10?")
        positive(host)
        val install = shadowOf(host.activity).nextStartedActivity
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.action)
        // The installer gets a content URI from the app's updates provider along with read
        // permission.
        assertEquals("content://tv.tornelia.app.updates/updates/tornelia-38.apk", install.dataString)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertTrue(apk.isFile)
        host.close()
    }

    /** From a dialog's focused message down to its buttons, then the right-hand (positive) one. */
    private fun positive(host: Host) = listOf("DPAD_DOWN", "DPAD_RIGHT", "DPAD_CENTER").forEach(host::key)

    /**
     * Recomputed on each access as the updates folder in the app cache.
     */
    private val dir get() = File(RuntimeEnvironment.getApplication().cacheDir, "updates")

    /**
     * Any other exception escapes and fails the test.
     */
    private fun <T> outcome(block: () -> T): Any? = try { block() } catch (error: TvUpdateException) { error.reason }

    @Test
    fun checkRefusesReleasesThatDontValidateAndIgnoresOnesNotNewer() {
        StandIn.start()
        // Each call resets StandIn, edits its release JSON and checks it against the installed
        // code; the inspector throws, so a check never inspects an archive.
        fun check(installed: Long = 37, change: JSONObject.() -> Unit = {}): Any? {
            StandIn.reset()
            StandIn.updateRelease.change()
            return outcome { TvUpdateClient(dir, { error("not inspected") }, installed).check(TvRequestScope()) }
        }
        assertEquals(38L, (check() as TvUpdateRelease).versionCode)
        // An installed 38 equals the release, so check returns null.
        assertNull(check(installed = 38))
        // Each change alone invalidates the release: another host, http, a non-default port, an
        // uppercase hash, no signer, a string version code, or zero bytes.
        listOf<JSONObject.() -> Unit>(
            { put("url", "https://image.tmdb.org/tornelia-tv-38.apk") },
            { put("url", "http://beta.media-server.example/tornelia-tv-38.apk") },
            { put("url", "https://beta.media-server.example:8443/tornelia-tv-38.apk") },
            { put("sha256", getString("sha256").uppercase()) },
            { remove("signerSha256") },
            { put("versionCode", "38") },
            { put("bytes", 0) },
        ).forEach { assertEquals(Reason.INVALID_RELEASE, check(change = it)) }
        // 200_000_001 bytes is refused as too large rather than invalid.
        assertEquals(Reason.TOO_LARGE, check { put("bytes", 200_000_001) })
    }

    @Test
    fun downloadRefusesAFileThatIsNotTheRelease() {
        StandIn.start()
        val release = TvUpdateClient(dir, { error("not inspected") }, 37).check(TvRequestScope())!!
        val good = TvUpdateArchive("tv.tornelia.app", 38, "0.7.0-beta.10", false, setOf(release.signerSha256))
        fun download(archive: TvUpdateArchive, release: TvUpdateRelease) =
            TvUpdateClient(dir, { archive }, 37).download(release, TvRequestScope()) { _, _ -> }
        // Each copy differs from good in one field and must be refused as an archive mismatch.
        listOf(
            good.copy(packageName = "tv.other.app"), good.copy(signerSha256 = setOf("0".repeat(64))),
            good.copy(versionCode = 39), good.copy(versionName = "0.7.0"),
            good.copy(debuggable = true), good.copy(testOnly = true), good.copy(standalone = false),
        ).forEach { assertEquals(it.toString(), Reason.ARCHIVE_MISMATCH, outcome { download(it, release) }) }
        // A release declaring one byte less than what is served makes the download too large.
        assertEquals(Reason.TOO_LARGE, outcome { download(good, release.copy(bytes = release.bytes - 1)) })
        // A kept file that changed in the cache is refused and removed before installing.
        val kept = download(good, release)
        // Setting the first byte to 1 changes the kept file after it was downloaded.
        kept.file.writeBytes(kept.file.readBytes().also { it[0] = 1 })
        assertEquals(Reason.HASH_MISMATCH, outcome { TvUpdateClient(dir, { good }, 37).revalidate(kept, TvRequestScope()) })
        assertFalse(kept.file.exists())
    }
}
