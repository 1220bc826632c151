/*
 * Builds playback titles from catalog metadata copied onto the item, or else from a name cleaned
 * out of the file path.
 */
package tv.tornelia.app

/**
 * Season and episode number are null when no episode is given.
 */
fun ReadyPlayback.withCatalogPresentation(title: CatalogTitle, episode: CatalogEpisode?): ReadyPlayback =
  copy(item = item.copy(catalog = LibraryCatalog(
    title.id,
    title.title,
    title.type,
    title.poster,
    title.backdrop,
    episode?.season,
    episode?.number,
  )))

fun playbackTitle(file: LibraryFile?): String {
  if (file == null) return "TorneLia original test clip"
  file.catalog?.takeIf { it.title.isNotBlank() }?.let {
    return listOfNotNull(it.title, if (it.type == "tv") it.episodeLabel else null).joinToString(" · ")
  }
  // For example, "dir/My.Show_S01.mkv" becomes "My Show S01"; an empty result falls back to
  // "TorneLia".
  return file.fileName.ifBlank { file.name }
    .substringAfterLast('/').substringAfterLast('\\')
    .replace(Regex("\\.(?:mkv|mp4|m4v|avi|webm)$", RegexOption.IGNORE_CASE), "")
    .replace(Regex("[._]+"), " ")
    .replace(Regex("\\s+"), " ").trim().ifBlank { "TorneLia" }
}
