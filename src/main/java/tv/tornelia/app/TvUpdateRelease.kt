package tv.tornelia.app

/**
 * A published release as the update endpoint describes it. Hashes are lowercase hex SHA-256; url is
 * the installer file on the server's own origin.
 */
data class TvUpdateRelease(
    val versionCode: Long,
    val versionName: String,
    val bytes: Long,
    val sha256: String,
    val signerSha256: String,
    val url: String,
)
