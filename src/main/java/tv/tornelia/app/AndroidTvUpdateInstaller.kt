/*
 * Hands a verified update file to the system package installer. openInstaller checks the install
 * permission, shares the file as a FileProvider content Uri with a read grant, and starts
 * ACTION_INSTALL_PACKAGE, falling back to ACTION_VIEW. The Uri stays in sharedUri until
 * returnedFromInstaller revokes the grant, so callers should call that once the installer result
 * arrives.
 */
package tv.tornelia.app

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.FileProvider

class AndroidTvUpdateInstaller(private val activity: Activity) : TvUpdateInstaller {
    /**
     * The Uri whose read grant is still outstanding; null when nothing is shared.
     */
    private var sharedUri: Uri? = null

    override fun allowed(): Boolean {
        // Before API 26 there is no per-app install permission, so installing counts as allowed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return true
        return try {
            @Suppress("DEPRECATION")
            activity.packageManager.canRequestPackageInstalls()
        } catch (_: Exception) { false }
    }

    override fun openPermissionSettings(): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return false
        return try {
            @Suppress("DEPRECATION")
            activity.startActivityForResult(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).setData(Uri.parse("package:${activity.packageName}")), PERMISSION_REQUEST)
            true
        } catch (_: Exception) { false }
    }

    override fun openInstaller(update: TvVerifiedUpdate): Boolean {
        if (!allowed()) return false
        // If the Uri cannot be built, this returns false before sharedUri is set, so there is no
        // grant to revoke.
        val uri = try { FileProvider.getUriForFile(activity, "${activity.packageName}.updates", update.file) } catch (_: Exception) { return false }
        sharedUri = uri
        return try {
            activity.startActivityForResult(installerIntent(uri, Intent.ACTION_INSTALL_PACKAGE), INSTALL_REQUEST)
            true
        } catch (_: ActivityNotFoundException) {
            // No handler for INSTALL_PACKAGE: fall back to a plain view of the archive.
            try {
                @Suppress("DEPRECATION")
                activity.startActivityForResult(installerIntent(uri, Intent.ACTION_VIEW), INSTALL_REQUEST)
                true
            } catch (_: Exception) { returnedFromInstaller(); false }
        } catch (_: Exception) { returnedFromInstaller(); false }
    }

    @Suppress("DEPRECATION")
    private fun installerIntent(uri: Uri, action: String): Intent = Intent(action)
        .setDataAndType(uri, APK_MIME)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        .apply {
            clipData = ClipData.newRawUri("TorneLia TV update", uri)
            putExtra(Intent.EXTRA_RETURN_RESULT, true)
        }

    override fun returnedFromInstaller() {
        // Revocation errors are ignored, and sharedUri is cleared either way, so repeated calls do
        // nothing.
        sharedUri?.let { try { activity.revokeUriPermission(it, Intent.FLAG_GRANT_READ_URI_PERMISSION) } catch (_: Exception) {} }.also { sharedUri = null }
    }

    companion object {
        const val APK_MIME = "application/vnd.android.package-archive"
        const val PERMISSION_REQUEST = 48126
        const val INSTALL_REQUEST = 48127
    }
}
