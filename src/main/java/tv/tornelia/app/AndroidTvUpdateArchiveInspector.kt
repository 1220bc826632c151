/*
 * Reads an update file's package metadata through PackageManager and turns it into a
 * TvUpdateArchive. It needs a readable file, parseable archive info with application info, and
 * exactly one signer, whose certificate is hashed to hex. Every failure, including unexpected
 * exceptions, becomes a TvUpdateException with the single ARCHIVE_MISMATCH reason.
 */
package tv.tornelia.app

import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Build
import java.io.File
import java.security.MessageDigest

class AndroidTvUpdateArchiveInspector(private val packageManager: PackageManager) : TvUpdateArchiveInspector {
    override fun inspect(file: File): TvUpdateArchive {
        try {
            if (!file.isFile || !file.canRead()) invalid()
            // API 28 and later ask for signing-certificate info, and older releases use the
            // deprecated signature array; the signature and version-code branches below must make
            // the same choice.
            val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) PackageManager.GET_SIGNING_CERTIFICATES else @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES
            val info = packageManager.getPackageArchiveInfo(file.absolutePath, flags) ?: invalid()
            val application = info.applicationInfo ?: invalid()
            val signatures: Array<Signature>? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                info.signingInfo?.also { if (it.hasMultipleSigners()) invalid() }?.apkContentsSigners
            } else @Suppress("DEPRECATION") info.signatures
            // Missing, empty or multiple signatures are rejected here, so single() below cannot
            // throw.
            if (signatures == null || signatures.size != 1) invalid()
            // Lowercase hex of the SHA-256 of the encoded certificate, always 64 characters; for
            // example, byte 0x0A becomes "0a".
            val certificateSha256 = MessageDigest.getInstance("SHA-256").digest(signatures.single().toByteArray()).joinToString("") { "%02x".format(it) }
            // Any split declared by the package or its application info counts as a split archive.
            val hasSplits = !info.splitNames.isNullOrEmpty() || !application.splitSourceDirs.isNullOrEmpty() || !application.splitPublicSourceDirs.isNullOrEmpty()
            return TvUpdateArchive(
                packageName = info.packageName,
                versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else @Suppress("DEPRECATION") info.versionCode.toLong(),
                versionName = info.versionName,
                debuggable = (application.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0,
                signerSha256 = setOf(certificateSha256),
                testOnly = (application.flags and ApplicationInfo.FLAG_TEST_ONLY) != 0,
                standalone = !hasSplits
            )
        } catch (error: TvUpdateException) {
            // The mismatch thrown by invalid() inside the try is rethrown as it is, so the generic
            // catch below does not wrap it again.
            throw error
        } catch (_: Exception) { invalid() }
    }

    private fun invalid(): Nothing = throw TvUpdateException(TvUpdateException.Reason.ARCHIVE_MISMATCH)
}
