/*
 * Describes an installer archive: package, version, debug and test flags, and signer SHA-256
 * values.
 */
package tv.tornelia.app

data class TvUpdateArchive(
    val packageName: String,
    val versionCode: Long,
    val versionName: String?,
    val debuggable: Boolean,
    val signerSha256: Set<String>,
    val testOnly: Boolean = false,
    val standalone: Boolean = true,
)
