package tv.tornelia.app

import org.json.JSONObject

data class DiscoveredSource(
    val id: String, val provider: String, val providerName: String?, val label: String,
    val quality: Int, val videoCodec: String?, val hdr: String?,
    val sizeBytes: Long, val releaseSizeBytes: Long, val languageScore: Int,
    val episodeVerified: Boolean?, val autoPlayable: Boolean, val manualReasons: Set<String>?,
    val rank: Int, val releaseKey: String?, val seeders: Int?,
    val audioLanguages: List<String>, val multiAudio: Boolean, val releaseName: String?,
) {
    companion object {
        /**
         * Only "id" is required and throws when absent; nullable fields are null when absent or
         * JSON null, the rest fall back to empty, zero or false.
         */
        fun from(json: JSONObject): DiscoveredSource = DiscoveredSource(
            id = json.getString("id"), provider = json.optString("provider"),
            providerName = json.text("providerName"), label = json.optString("label"),
            quality = json.optInt("quality"), videoCodec = json.text("videoCodec"), hdr = json.text("hdr"),
            sizeBytes = json.optLong("sizeBytes"), releaseSizeBytes = json.optLong("releaseSizeBytes"),
            languageScore = json.optInt("languageScore"),
            episodeVerified = if (json.isNull("episodeVerified")) null else json.optBoolean("episodeVerified"),
            autoPlayable = json.optBoolean("autoPlayable"),
            manualReasons = json.optJSONArray("manualReasons")?.strings()?.toSet(),
            rank = json.optInt("rank"), releaseKey = json.text("releaseKey"),
            seeders = if (json.isNull("seeders")) null else json.optInt("seeders"),
            audioLanguages = json.optJSONArray("audioLanguages").strings(),
            multiAudio = json.optBoolean("multiAudio"), releaseName = json.text("releaseName"),
        )

        // optString turns JSON null into "null", so absent and null keys are checked first.
        private fun JSONObject.text(key: String): String? =
            if (isNull(key)) null else optString(key).takeIf(String::isNotBlank)
    }
}
