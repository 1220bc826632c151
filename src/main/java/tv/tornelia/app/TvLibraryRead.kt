/*
 * Carries a library response, its parsed lists, the merged view and a freshness check.
 */
package tv.tornelia.app

import org.json.JSONObject

internal data class TvLibraryRead(
    val response: JSONObject,
    val view: TvLibraryProgressView,
    val serverItems: List<LibraryFile>,
    val serverContinue: List<LibraryFile>?,
    val isCurrent: () -> Boolean,
)
