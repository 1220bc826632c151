/*
 * Models one queued playback-progress report and the checks run on it: bounds on every field,
 * matching against an item or media key, and whether two reports are the same revision.
 */
package tv.tornelia.app

data class PendingTvProgress(
  val itemId: String,
  val mediaKey: String? = null,
  val sessionId: String,
  val sequence: Int,
  val positionMs: Long,
  val durationMs: Long,
  val completed: Boolean,
  val localOrder: Long = 0,
  val decision: TvProgressDecision = TvProgressDecision.PENDING,
  val presentation: LibraryFile? = null,
  val baseline: TvProgressBaseline = TvProgressBaseline(),
) {
  /**
   * Requires a lowercase hyphenated UUID session and a duration of at most seven days (604,800,000
   * ms) that contains the position; an attached presentation must match the item id and catalog
   * media key.
   */
  internal fun valid(): Boolean =
    itemId.length in 1..400 &&
      itemId.none(Char::isISOControl) &&
      !itemId.startsWith("http://") &&
      !itemId.startsWith("https://") &&
      (mediaKey == null || TvProgressMediaKey.valid(mediaKey)) &&
      Regex("^[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$")
        .matches(sessionId) &&
      sequence >= 0 &&
      durationMs in 1..604_800_000 &&
      positionMs in 0..durationMs &&
      localOrder >= 0 &&
      (
        presentation == null ||
          presentation.id == itemId &&
          (mediaKey == null || TvProgressMediaKey.from(presentation.catalog) == mediaKey)
        )
  /**
   * The && checks bind before ||, so this matches on either key, and a null argument disables its
   * half.
   */
  internal fun related(item: String?, media: String?): Boolean =
    item != null && itemId == item || media != null && mediaKey == media
  /**
   * Position, duration and completion are ignored, so reports differing only in progress count as
   * equal.
   */
  internal fun sameVersion(other: PendingTvProgress): Boolean =
    sessionId == other.sessionId &&
      sequence == other.sequence &&
      localOrder == other.localOrder &&
      decision == other.decision
}
