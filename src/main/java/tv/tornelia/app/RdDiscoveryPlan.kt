/*
 * Validates a discovery reply for one source and copies its fields into a plan, throwing on any
 * mismatch. The reply must be a client-required plan for the expected source, with a 40-hex info
 * hash, a movie or tv target and a media object.
 */
package tv.tornelia.app

import org.json.JSONObject

internal class RdDiscoveryPlan(
    val sourceId: String,
    val connectionId: String,
    val version: String,
    val hash: String,
    val fileIndex: Int?,
    val fileName: String?,
    val target: JSONObject,
    val media: JSONObject,
    val releaseName: String? = null,
) {
  companion object {
    fun from(json: JSONObject, expectedSourceId: String): RdDiscoveryPlan {
      require(
          json.getString("state") == "client-required" &&
              json.getString("provider") == "real-debrid"
      )
      require(json.getString("sourceId") == expectedSourceId)
      val hash = json.getString("infoHash").lowercase()
      require(Regex("[a-f0-9]{40}").matches(hash))
      // A missing or null fileIdx gives null; any other value must lie in 0..100000.
      val fileIndex = if (json.has("fileIdx") && !json.isNull("fileIdx")) {
        json.getInt("fileIdx").also { require(it in 0..100_000) }
      } else null
      val rawFileName = json.optString("fileName")
      // optString yields an empty string for a missing key, and the literal text null is treated
      // as absent too.
      val fileName = rawFileName.takeIf { it.isNotBlank() && it != "null" }
      require(fileName == null || fileName.length <= 500 && fileName.all { it.code >= 0x20 && it.code != 0x7f })
      val target = json.getJSONObject("target")
      require(target.getString("title").length in 1..500 &&
          target.getString("type") in setOf("movie", "tv"))
      if (target.getString("type") == "tv") {
        require(target.getInt("seasonNumber") >= 0 && target.getInt("episodeNumber") > 0)
      }
      // releaseName is kept only when it is non-blank, not the text null and at most 240
      // characters; a longer one is dropped rather than rejected.
      return RdDiscoveryPlan(
          expectedSourceId,
          json.getString("connectionId"),
          json.getString("credentialVersion"),
          hash,
          fileIndex,
          fileName,
          target,
          json.getJSONObject("media"),
          json.optString("releaseName").takeIf { it.isNotBlank() && it != "null" && it.length <= 240 },
      )
    }
  }
}
