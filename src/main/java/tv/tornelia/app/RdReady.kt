package tv.tornelia.app

import org.json.JSONObject

/** A resolved Real-Debrid item with its checked stream [url] and [mimeType]. */
internal class RdReady(val item: JSONObject, val url: String, val mimeType: String)
