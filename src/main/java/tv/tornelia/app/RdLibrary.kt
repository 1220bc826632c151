package tv.tornelia.app

import org.json.JSONObject

/** Library items read from Real-Debrid; [truncated] when limits cut the listing, [partial] when some reads failed. */
internal class RdLibrary(val items: List<JSONObject>, val truncated: Boolean, val partial: Boolean)
