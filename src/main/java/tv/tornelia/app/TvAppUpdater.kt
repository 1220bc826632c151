/*
 * Runs the TV app's self-update flow: automatic checks a few seconds after the screen goes idle,
 * manual checks on request, then download, verification, install permission and handoff to the
 * system installer. Network and file work runs one job at a time on a single worker thread.
 * Results come back to the main thread and are dropped unless their ticket still matches `serial`.
 * Only one dialog exists at a time, in `dialog`. The host must call `resumed`, `paused`,
 * `becameIdle` and `close` from its lifecycle. Shared preferences keep the next allowed check time
 * and a per-version "Later" snooze.
 */
package tv.tornelia.app

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit

/** Serializes startup and manual checks and prevents duplicate or stale prompts. */
class TvAppUpdater internal constructor(
    private val activity: Activity,
    private val idle: () -> Boolean,
    private val client: TvUpdateClient,
    private val installer: TvUpdateInstaller,
    private val enabled: Boolean,
    private val installedVersionName: String = BuildConfig.VERSION_NAME,
    private val now: () -> Long = System::currentTimeMillis,
) {
    /**
     * Production wiring: downloads are cached under an "updates" folder in the app cache, archives
     * are inspected through the package manager, and updates are always enabled.
     */
    constructor(activity: Activity, idle: () -> Boolean) : this(
        activity,
        idle,
        TvUpdateClient(
            File(activity.cacheDir, "updates"),
            AndroidTvUpdateArchiveInspector(activity.packageManager),
            37L,
        ),
        AndroidTvUpdateInstaller(activity),
        true,
    )

    /**
     * Every dialog, callback and state change below happens on this main-thread handler; worker
     * results are posted back through it.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * A single thread, so a new job can only start after `cancelWork` has interrupted the previous
     * one.
     */
    private val worker = Executors.newSingleThreadExecutor()
    private val preferences =
        activity.getSharedPreferences("tornelia-updates", Activity.MODE_PRIVATE)
    private val auto = Runnable { automaticCheck() }

    /**
     * Cancellation handle and future for the one running job; `job` clears both before delivering
     * a result.
     */
    private var scope: TvRequestScope? = null
    private var task: Future<*>? = null
    private var dialog: AlertDialog? = null
    /**
     * Incremented by `cancelWork`; a job's ticket is the value at its start, so any later cancel
     * makes its results stale.
     */
    private var serial = 0L
    /**
     * Bumped by each manual request, pause and abandon, so queued `tryManual` retries with an
     * older ticket stop.
     */
    private var manualSerial = 0L
    /**
     * While true, `automaticCheck` stays out of the way of a pending manual check.
     */
    private var manualWaiting = false
    /**
     * Set only while the system installer is open, so the next `resumed` can tell the installer it
     * has returned.
     */
    private var installerAway = false
    /**
     * A release found but not yet shown; the next automatic pass offers it unless it is snoozed.
     */
    private var pendingOffer: TvUpdateRelease? = null
    /**
     * A verified download waiting for the user to come back from the install-permission settings.
     */
    private var permissionReturn: TvVerifiedUpdate? = null
    private var closed = false

    private var active = false

    /**
     * Coming back from the installer is reported before rescheduling, then an automatic pass is
     * queued.
     */
    fun resumed() {
        if (closed) return
        active = true
        if (installerAway) {
            installerAway = false
            installer.returnedFromInstaller()
        }
        becameIdle()
    }

    /**
     * Leaving the screen cancels queued manual retries, the scheduled automatic pass, running work
     * and the dialog, but keeps `pendingOffer` and `permissionReturn` for the next resume.
     */
    fun paused() {
        active = false
        manualSerial++
        manualWaiting = false
        main.removeCallbacks(auto)
        cancelWork()
        dismissDialog()
    }

    /**
     * Each call restarts the 3-second delay, so repeated idle signals push the automatic check
     * back rather than stacking up.
     */
    fun becameIdle() {
        if (active && !closed && enabled) {
            main.removeCallbacks(auto)
            main.postDelayed(auto, STARTUP_DELAY)
        }
    }

    /**
     * Final; after this, `resumed` is ignored and the worker no longer accepts jobs.
     */
    fun close() {
        if (closed) return
        closed = true
        active = false
        permissionReturn = null
        pendingOffer = null
        main.removeCallbacksAndMessages(null)
        cancelWork()
        dismissDialog()
        worker.shutdownNow()
    }

    fun checkManually() {
        manualSerial++
        manualWaiting = true
        tryManual(manualSerial, 0)
    }

    /**
     * Gives up at once if the app isn't idle. Otherwise it polls every 100 ms until a dialog can
     * be shown, for at most 20 retries, about 2 seconds.
     */
    private fun tryManual(ticket: Long, attempts: Int) {
        if (ticket != manualSerial || closed || !active) return
        if (!idle()) {
            manualWaiting = false
            return
        }
        if (!canPresent()) {
            if (attempts >= MANUAL_WAIT_ATTEMPTS) {
                manualWaiting = false
                return
            }
            main.postDelayed({ tryManual(ticket, attempts + 1) }, MANUAL_WAIT_DELAY)
            return
        }
        manualWaiting = false
        startManualCheck()
    }

    private fun startManualCheck() {
        // With updates disabled, a manual check only explains how to get the hosted beta and
        // contacts no server.
        if (closed || !active || !canPresent()) return
        if (!enabled) {
            info(
                "TV beta updates",
                "This is a development preview. To install the hosted TV beta, open " +
                    "Downloader and enter 1813588.",
            )
            return
        }
        permissionReturn = null
        pendingOffer = null
        main.removeCallbacks(auto)
        showChecking()
        job(
            { scope, _ -> client.check(scope) },
            { release ->
                rememberCheck(SUCCESS_INTERVAL)
                // A result that arrives while presenting isn't possible is parked in pendingOffer
                // and offered on the next idle automatic pass.
                if (!canPresent()) {
                    dismissDialog()
                    pendingOffer = release
                    becameIdle()
                } else if (release == null) {
                    info(
                        "You’re up to date",
                        "TorneLia TV $installedVersionName is the latest published version.",
                    )
                } else {
                    offer(release, manual = true)
                }
            },
            { message -> failure("Couldn’t check for updates", message) },
        )
    }

    /**
     * Order matters: a parked permission return wins over a parked offer, and both win over a new
     * network check.
     */
    private fun automaticCheck() {
        // `task != null` means a job is still running or its result is not yet delivered, so no
        // second job starts.
        if (!enabled || closed || !active || manualWaiting || task != null) return
        if (dialog?.isShowing == true) return
        if (!idle()) return
        if (!canPresent()) {
            // Idle but not focusable, for example while another window holds focus: retry in 2
            // seconds.
            main.postDelayed(auto, 2_000L)
            return
        }

        permissionReturn?.let { verified ->
            permissionReturn = null
            if (installer.allowed()) readyAfterPermission(verified) else permissionNeeded(verified)
            return
        }

        pendingOffer?.let { release ->
            pendingOffer = null
            if (!snoozed(release)) offer(release, manual = false)
            return
        }

        val nextCheck = preferences.getLong(NEXT_CHECK, 0L)
        // Skips only when the stored time is ahead but no more than 6 hours ahead. A value further
        // out, such as after the clock moved back, is ignored and the check runs.
        if (nextCheck > now() && nextCheck - now() <= SUCCESS_INTERVAL) return
        // Stored before the request, so a failed or interrupted check is retried after 15 minutes;
        // success overwrites it with 6 hours. Failures stay silent.
        rememberCheck(FAILURE_INTERVAL)
        job(
            { scope, _ -> client.check(scope) },
            { release ->
                rememberCheck(SUCCESS_INTERVAL)
                if (release != null && !snoozed(release)) {
                    pendingOffer = release
                    // Re-entering `automaticCheck` works because `job` has already cleared `task`,
                    // so the parked release is shown through the `pendingOffer` branch.
                    if (canPresent()) automaticCheck() else main.postDelayed(auto, 2_000L)
                }
            },
            {},
        )
    }

    private fun offer(release: TvUpdateRelease, manual: Boolean) {
        if (!canPresent()) {
            pendingOffer = release
            becameIdle()
            return
        }
        // Size is rounded up to whole megabytes: 1,500,000 bytes gives (1,500,000 + 999,999) /
        // 1,000,000 = 2 MB.
        val alert = AlertDialog.Builder(activity)
            .setTitle("Update available")
            .setMessage(
                "TorneLia TV ${release.versionName} is ready.\n\n" +
                    "Installed: $installedVersionName\n" +
                    "Download: ${(release.bytes + 999_999L) / 1_000_000L} MB\n\n" +
                    "Your account, connection and saved progress stay in place.",
            )
            .setPositiveButton("Update") { _, _ -> download(release) }
            .setNegativeButton("Later") { _, _ -> snooze(release); abandon() }
            .create()
        // Backing out counts as "Later", so this version is snoozed for 24 hours.
        alert.setOnCancelListener { snooze(release); abandon() }
        display(alert) {
            // Buttons and views get fixed tags so they can be found with `findViewWithTag`.
            alert.getButton(DialogInterface.BUTTON_POSITIVE).tag = "tv-update-download"
            alert.getButton(DialogInterface.BUTTON_NEGATIVE).tag = "tv-update-later"
            // A manual check focuses "Update"; an automatic prompt focuses "Later", so one stray
            // remote press declines it.
            alert.getButton(
                if (manual) DialogInterface.BUTTON_POSITIVE else DialogInterface.BUTTON_NEGATIVE,
            ).requestFocus()
        }
    }

    /**
     * Shows a progress dialog first, then starts the download job. Cancelling either path snoozes
     * the release.
     */
    private fun download(release: TvUpdateRelease) {
        if (!canPresent()) {
            abandon()
            return
        }
        permissionReturn = null
        pendingOffer = null
        val density = activity.resources.displayMetrics.density
        val progress = ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal).apply {
            max = 1_000
            tag = "tv-update-progress"
        }
        val label = TextView(activity).apply {
            text = "Downloading verified update…"
            textSize = 18f
            tag = "tv-update-progress-label"
        }
        val content = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(density, 24), dp(density, 12), dp(density, 24), dp(density, 12))
            addView(label)
            addView(
                progress,
                LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    dp(density, 12),
                ),
            )
        }
        val alert = AlertDialog.Builder(activity)
            .setTitle("Updating TorneLia")
            .setView(content)
            .setNegativeButton("Cancel") { _, _ -> snooze(release); abandon() }
            .create()
        alert.setOnCancelListener { snooze(release); abandon() }
        display(alert)
        job(
            { scope, ticket ->
                client.download(release, scope) { received, total ->
                    main.post {
                        // Progress posts can outlive the download or the dialog; only the current
                        // job's own dialog is updated.
                        if (owns(ticket) && dialog === alert && canPresent()) {
                            // Progress is in tenths of a percent: 250 of 1,000 bytes gives 250 on
                            // a bar of 1,000 and a label of 25%.
                            progress.progress = ((received * 1_000L) / total).toInt()
                            label.text = if (received == total) {
                                "Verifying installer…"
                            } else {
                                "Downloading… ${(received * 100L / total)}%"
                            }
                        }
                    }
                }
            },
            { verified ->
                when {
                    !canPresent() -> abandon()
                    // With install permission the file is revalidated and installed; otherwise the
                    // user is sent through settings first.
                    installer.allowed() -> openVerified(verified)
                    else -> permissionNeeded(verified)
                }
            },
            { message -> failure("Update download failed", message) },
        )
    }

    private fun permissionNeeded(update: TvVerifiedUpdate) {
        if (!canPresent()) {
            abandon()
            return
        }
        val alert = AlertDialog.Builder(activity)
            .setTitle("Allow TorneLia updates")
            .setMessage(
                "On the next screen, allow TorneLia TV to install apps. Return here to " +
                    "finish the update.\n\nIf this TV doesn’t offer that setting, open " +
                    "Downloader and enter 1813588.",
            )
            .setPositiveButton("Open Settings") { _, _ ->
                if (canPresent()) {
                    // Parked before leaving, so after returning, `resumed` → `becameIdle` →
                    // `automaticCheck` shows either "Ready to install" or this prompt again. If
                    // settings can't open, it is cleared and Downloader is suggested instead.
                    permissionReturn = update
                    if (!installer.openPermissionSettings()) {
                        permissionReturn = null
                        fallback()
                    }
                }
            }
            .setNegativeButton("Later") { _, _ -> snooze(update.release); abandon() }
            .create()
        alert.setOnCancelListener { snooze(update.release); abandon() }
        display(alert)
    }

    /**
     * Reached only from `automaticCheck`, which has already checked `canPresent`.
     */
    private fun readyAfterPermission(update: TvVerifiedUpdate) {
        val alert = AlertDialog.Builder(activity)
            .setTitle("Ready to install")
            .setMessage(
                "Install TorneLia TV ${update.release.versionName}? Your TV will ask " +
                    "you to confirm the update.",
            )
            .setPositiveButton("Install update") { _, _ -> openVerified(update) }
            .setNegativeButton("Later") { _, _ -> snooze(update.release); abandon() }
            .create()
        alert.setOnCancelListener { snooze(update.release); abandon() }
        display(alert)
    }

    /**
     * Each install attempt first revalidates the downloaded file on the worker, behind a
     * "Verifying" dialog.
     */
    private fun openVerified(update: TvVerifiedUpdate) {
        if (!canPresent()) {
            abandon()
            return
        }
        showChecking("Verifying installer…")
        job(
            { scope, _ -> client.revalidate(update, scope) },
            { verified ->
                when {
                    !canPresent() -> abandon()
                    // Permission can be revoked between download and install, so it is checked
                    // again here.
                    !installer.allowed() -> permissionNeeded(verified)
                    else -> {
                        pendingOffer = null
                        permissionReturn = null
                        // Set before opening so the return is noticed; reset if the installer
                        // can't be launched.
                        installerAway = true
                        if (installer.openInstaller(verified)) dismissDialog() else {
                            installerAway = false
                            fallback()
                        }
                    }
                }
            },
            { message -> failure("Installer verification failed", message) },
        )
    }

    /**
     * Cancelling abandons the whole flow, including the running job.
     */
    private fun showChecking(message: String = "Checking for updates…") {
        val alert = AlertDialog.Builder(activity)
            .setTitle("TorneLia updates")
            .setMessage(message)
            .setNegativeButton("Cancel") { _, _ -> abandon() }
            .create()
        alert.setOnCancelListener { abandon() }
        display(alert)
    }

    /**
     * "Try again" starts a fresh manual check; closing abandons it.
     */
    private fun failure(title: String, message: String) {
        if (!canPresent()) {
            abandon()
            return
        }
        val alert = AlertDialog.Builder(activity)
            .setTitle(title)
            .setMessage("$message\n\nYou can also update with Downloader code 1813588.")
            .setPositiveButton("Try again") { _, _ -> checkManually() }
            .setNegativeButton("Close") { _, _ -> abandon() }
            .create()
        alert.setOnCancelListener { abandon() }
        display(alert)
    }

    private fun fallback() {
        info(
            "Install with Downloader",
            "This TV couldn’t open the installer. Open Downloader and enter 1813588, " +
                "then install the latest APK over TorneLia TV.",
        )
    }

    /**
     * Silently does nothing when a dialog can't be shown.
     */
    private fun info(title: String, message: String) {
        if (!canPresent()) return
        val alert = AlertDialog.Builder(activity)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton("Close") { _, _ -> abandon() }
            .create()
        alert.setOnCancelListener { abandon() }
        display(alert)
    }

    /**
     * Replaces any current dialog. `shown` runs only after the window exists, when the buttons can
     * be found.
     */
    private fun display(alert: AlertDialog, shown: () -> Unit = {}) {
        dismissDialog()
        dialog = alert
        alert.setOnShowListener {
            alert.window?.decorView?.tag = "tv-update-dialog"
            shown()
        }
        alert.show()
    }

    private fun dismissDialog() {
        // The old dialog's cancel handler is detached so it can't snooze or abandon once replaced.
        dialog?.setOnCancelListener(null)
        dialog?.dismiss()
        dialog = null
    }

    /**
     * Ends every flow: stale manual retries, parked offers and permission returns, running work
     * and the dialog are all cleared.
     */
    private fun abandon() {
        manualSerial++
        manualWaiting = false
        permissionReturn = null
        pendingOffer = null
        cancelWork()
        dismissDialog()
    }

    private fun canPresent(): Boolean {
        if (!active || closed || activity.isFinishing || activity.isDestroyed || !idle()) {
            return false
        }
        // While our own dialog is showing it holds window focus, so it counts as presentable even
        // though the activity has lost focus.
        return dialog?.isShowing == true || activity.hasWindowFocus()
    }

    private fun owns(ticket: Long) = !closed && active && ticket == serial

    /**
     * The serial bump invalidates any result already posted to the main queue; cancelling the
     * scope and future stops work still running.
     */
    private fun cancelWork() {
        serial++
        scope?.cancel()
        scope = null
        task?.cancel(true)
        task = null
    }

    /**
     * `block` gets the scope and its ticket, so progress callbacks can check whether they are
     * still current.
     */
    private fun <T> job(
        block: (TvRequestScope, Long) -> T,
        onSuccess: (T) -> Unit,
        onFailure: (String) -> Unit,
    ) {
        cancelWork()
        val ticket = serial
        val requestScope = TvRequestScope()
        scope = requestScope
        task = worker.submit {
            try {
                val result = block(requestScope, ticket)
                main.post {
                    // Checked on the main thread when the result runs, since a cancel may happen
                    // after the worker posted it.
                    if (owns(ticket) && !requestScope.isCancelled) {
                        scope = null
                        task = null
                        onSuccess(result)
                    }
                }
            } catch (_: TvRequestCancelledException) {
            } catch (error: Exception) {
                // Only `TvUpdateException` reasons are shown to the user; any other error gets a
                // generic message.
                val message = (error as? TvUpdateException)?.reason?.message
                    ?: "The update couldn’t be completed. Please try again."
                main.post {
                    if (owns(ticket) && !requestScope.isCancelled) {
                        scope = null
                        task = null
                        onFailure(message)
                    }
                }
            }
        }
    }

    private fun rememberCheck(delay: Long) {
        // Applied asynchronously; the in-memory value is visible at once to the next `getLong`.
        preferences.edit().putLong(NEXT_CHECK, now() + delay).apply()
    }

    /**
     * The snooze applies only to the same version code, so a newer release is offered at once. An
     * end time more than 24 hours ahead is ignored, as in the next-check test.
     */
    private fun snoozed(release: TvUpdateRelease): Boolean {
        val until = preferences.getLong(LATER_UNTIL, 0L)
        return preferences.getLong(LATER_VERSION, 0L) == release.versionCode &&
            until > now() && until - now() <= LATER_DELAY
    }

    private fun snooze(release: TvUpdateRelease) {
        preferences.edit()
            .putLong(LATER_VERSION, release.versionCode)
            .putLong(LATER_UNTIL, now() + LATER_DELAY)
            .apply()
    }

    /**
     * Converts dp to pixels, truncating: 24 dp at density 1.5 gives 36 px.
     */
    private fun dp(density: Float, dp: Int) = (dp * density).toInt()

    companion object {
        // An automatic check runs 3 seconds after the last idle signal.
        private const val STARTUP_DELAY = 3_000L
        private const val MANUAL_WAIT_DELAY = 100L
        private const val MANUAL_WAIT_ATTEMPTS = 20
        // 6 hours after a successful check, 15 minutes after a failed one, 24 hours for "Later".
        private val SUCCESS_INTERVAL = TimeUnit.HOURS.toMillis(6)
        private val FAILURE_INTERVAL = TimeUnit.MINUTES.toMillis(15)
        private val LATER_DELAY = TimeUnit.HOURS.toMillis(24)
        private const val NEXT_CHECK = "next_check_at"
        private const val LATER_VERSION = "later_version"
        private const val LATER_UNTIL = "later_until"
    }
}
