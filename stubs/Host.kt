/*
 * Stand-in for the Android TV host: under Robolectric it starts the stand-in server, lays the
 * device's connection setting, launches MainActivity the way Android does, delivers remote keys to
 * the focused window, and reads back the screen's text and a PNG screenshot. It is not a device.
 */
package tv.tornelia.standin

import android.app.Activity
import android.app.Dialog
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.media.MediaFormat
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import java.io.File
import java.time.Duration
import java.util.jar.JarFile
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowApplicationPackageManager
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaCodecList
import tv.tornelia.app.MainActivity

class Host(credential: String? = StandIn.CREDENTIAL) {
    val controller: ActivityController<MainActivity>
    val activity: MainActivity get() = controller.get()

    init {
        StandIn.start()
        // The TV's AAC decoder: Robolectric lists none, and its default codec passes the samples through.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("tv.aac").setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder
            .newBuilder().setMediaFormat(MediaFormat().apply { setString(MediaFormat.KEY_MIME, "audio/mp4a-latm") }).build()).build())
        val context = org.robolectric.RuntimeEnvironment.getApplication()
        context.getSharedPreferences(MainActivity.CONNECTION, Activity.MODE_PRIVATE).edit().apply {
            if (credential == null) clear() else putString(MainActivity.CREDENTIAL, credential).putLong(MainActivity.REVISION, 1)
        }.commit()
        // A TV has no touch screen, and the launched activity's window has focus.
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
        controller = Robolectric.buildActivity(MainActivity::class.java).setup().windowFocusChanged(true)
        // Robolectric's activity reports no focus of its own; a device reports the focused view.
        activity.window.decorView.viewTreeObserver.addOnGlobalFocusChangeListener { _, now -> shadowOf(activity).setCurrentFocus(now) }
        shadowOf(activity).setCurrentFocus(activity.window.decorView.findFocus())
        settle()
    }

    /** Runs the main looper, moving the clock a little, while background work comes back. */
    fun settle(millis: Long = 1_500) {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(20)
        }
    }

    /** Settles until the screen shows [text], or fails after [millis]. */
    fun waitFor(text: String, millis: Long = 15_000): String {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            screenText().let { if (text in it) return it }
            settle(100)
        }
        throw AssertionError("Never saw \"$text\" on screen:\n${screenText()}")
    }

    private val window: View
        get() = ShadowDialog.getLatestDialog()?.takeIf(Dialog::isShowing)?.window?.decorView ?: activity.window.decorView

    /** Delivers one remote key (DPAD_*, BACK, MENU...) or, as "text:...", text for the focused field. */
    fun key(name: String) {
        if (name.startsWith("text:")) {
            (window.findFocus() as? EditText)?.append(name.removePrefix("text:"))
            return settle()
        }
        val code = KeyEvent.keyCodeFromString("KEYCODE_$name")
        require(code != KeyEvent.KEYCODE_UNKNOWN) { "Unknown key $name" }
        val dialog = ShadowDialog.getLatestDialog()?.takeIf(Dialog::isShowing)
        // Like the view root: a key leaves touch mode, and with nothing focused it focuses the first view.
        val focused = window.findFocus()
        if (focused == null && direction(code) != null) return window.requestFocusFromTouch().let { settle() }
        focused?.requestFocusFromTouch()
        val now = android.os.SystemClock.uptimeMillis()
        for (action in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) {
            val event = KeyEvent(now, now, action, code, 0)
            val handled = dialog?.dispatchKeyEvent(event) ?: activity.dispatchKeyEvent(event)
            // Like the view root: an unhandled arrow moves focus to the next view that way.
            if (!handled && action == KeyEvent.ACTION_DOWN) direction(code)?.let { way ->
                window.findFocus()?.focusSearch(way)?.requestFocus(way) ?: window.focusSearch(way)
            }
        }
        settle()
    }

    /** Holds a key for [millis] of the clock, then releases it. */
    fun hold(name: String, millis: Long) {
        val code = KeyEvent.keyCodeFromString("KEYCODE_$name")
        val down = android.os.SystemClock.uptimeMillis()
        // Only one ACTION_DOWN is sent however long millis is. On Android a held key repeats
        // ACTION_DOWN with a rising repeat count.
        activity.dispatchKeyEvent(KeyEvent(down, down, KeyEvent.ACTION_DOWN, code, 0))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
        activity.dispatchKeyEvent(KeyEvent(down, android.os.SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, code, 0))
        settle(300)
    }

    private fun direction(code: Int): Int? = when (code) {
        KeyEvent.KEYCODE_DPAD_UP -> View.FOCUS_UP
        KeyEvent.KEYCODE_DPAD_DOWN -> View.FOCUS_DOWN
        KeyEvent.KEYCODE_DPAD_LEFT -> View.FOCUS_LEFT
        KeyEvent.KEYCODE_DPAD_RIGHT -> View.FOCUS_RIGHT
        else -> null
    }

    /** The visible text of the top window, one view a line; the focused view is marked with ">". */
    fun screenText(): String {
        val lines = mutableListOf<String>()
        val focused = window.findFocus()
        fun walk(view: View, inFocus: Boolean) {
            if (!view.isShown) return
            val marked = view === focused || inFocus && !view.isFocusable && (view.parent !is android.widget.AdapterView<*> || view.isSelected)
            if (view is TextView && (view.text.isNotBlank() || view is EditText)) {
                lines += (if (marked) "> " else "  ") + view.text.toString().ifBlank { "[${view.hint ?: ""}]" }
            } else if (view === focused && view !is ViewGroup) lines += "> [${view.tag ?: view.javaClass.simpleName}]"
            if (view is ViewGroup) for (index in 0 until view.childCount) walk(view.getChildAt(index), marked)
        }
        walk(window, false)
        return lines.joinToString("\n")
    }

    fun screenshot(file: File) {
        val root = window
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    fun close() = controller.pause().stop().destroy()

    companion object {
        const val QUALIFIERS = "w960dp-h540dp-land-television-xhdpi"
    }
}

/**
 * The TV's package manager reads an archive's signer, which Robolectric's does not: asked for signing
 * certificates or signatures, it takes the package facts from its own parse of the archive and the signer
 * from the archive's v1 (JAR) signature. An archive without one verifying signer gets null.
 */
@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
class ArchiveSigningPackageManager : ShadowApplicationPackageManager() {
    @Implementation
    @Suppress("DEPRECATION")
    override fun getPackageArchiveInfo(archiveFilePath: String, flags: Int): PackageInfo? {
        if (flags and (PackageManager.GET_SIGNING_CERTIFICATES or PackageManager.GET_SIGNATURES) == 0) {
            return super.getPackageArchiveInfo(archiveFilePath, flags)
        }
        val signer = signer(archiveFilePath) ?: return null
        return super.getPackageArchiveInfo(archiveFilePath, 0)?.apply {
            signatures = arrayOf(Signature(signer))
            signingInfo = SigningInfo().also { shadowOf(it).setSignatures(signatures) }
        }
    }

    /** The one certificate that signs every entry outside META-INF/, read through so that JarFile verifies it. */
    private fun signer(path: String): ByteArray? = try {
        // Only the v1 JAR signature is read. An archive signed with APK Signature Scheme v2 or v3
        // alone gets null here, unlike Android, which verifies those schemes.
        JarFile(path, true).use { jar ->
            jar.entries().toList().filter { !it.isDirectory && !it.name.startsWith("META-INF/") }.map { entry ->
                jar.getInputStream(entry).use { it.readBytes() }
                entry.codeSigners?.singleOrNull()?.signerCertPath?.certificates?.first()?.encoded?.toList()
            }.distinct().singleOrNull()?.toByteArray()
        }
    } catch (_: Exception) {
        null
    }
}

/** The host program's run: the key list comes from -Dhost.keys, screenshots go to -Dhost.out. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = Host.QUALIFIERS, shadows = [ArchiveSigningPackageManager::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HostSession {
    @Test
    fun run() {
        val out = File(System.getProperty("host.out", "target/host"))
        val keys = System.getProperty("host.keys", "").split(',').map(String::trim).filter(String::isNotEmpty)
        val host = Host()
        host.settle(3_000)
        fun show(step: Int, label: String) {
            println("=== step $step: $label")
            println(host.screenText())
            host.screenshot(File(out, "step-%02d.png".format(step)))
        }
        show(0, "start")
        keys.forEachIndexed { index, key ->
            host.key(key)
            show(index + 1, key)
        }
        host.close()
        StandIn.stop()
    }
}

/** The README's start: runs HostSession in this JVM and exits with its result. */
fun main() {
    val result = JUnitCore.runClasses(HostSession::class.java)
    result.failures.forEach { println(it.trace) }
    System.exit(if (result.wasSuccessful()) 0 else 1)
}
