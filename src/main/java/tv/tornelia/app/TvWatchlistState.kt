package tv.tornelia.app

/**
 * In-memory, TV-only watchlist coordinator.
 */
class TvWatchlistState {

  enum class Operation { READ, MUTATE }

  data class Membership(
    val saved: Boolean? = null,
    val busy: Boolean = false,
    val reconciling: Boolean = false,
    val error: Boolean = false,
    val retryRead: Boolean = false,
    val mutating: Boolean = false,
  )

  data class Ticket(
    val titleId: String,
    val generation: Long,
    val operation: Operation,
    val revision: Long,
    val requestedSaved: Boolean? = null,
  )

  /** Page snapshots carry both the page generation and the revision they were started at. */
  data class PageTicket(val generation: Long, val revision: Long)

  private data class Entry(
    var saved: Boolean? = null,
    var ticket: Ticket? = null,
    var reconcile: Boolean = false,
    var error: Boolean = false,
    var readFailure: Boolean = false,
    var unresolvedIntent: Boolean? = null,
  )

  // generation numbers title tickets, pageGeneration numbers page snapshots, and revision
  // invalidates page snapshots after a mutation.
  private var generation = 0L
  private var pageGeneration = 0L
  private var revision = 0L
  private val entries = mutableMapOf<String, Entry>()

  fun membership(titleId: String): Membership {
    val entry = entries[titleId] ?: return Membership()
    val active = entry.ticket
    val mutating = active?.operation == Operation.MUTATE
    // After a transport failure we do not have an authoritative second response, so retrying must
    // use an explicit read path before another optimistic+write cycle is allowed.
    val retryRead = entry.error && (entry.readFailure || entry.reconcile || entry.saved == null)
    return Membership(
      saved = entry.saved,
      busy = active != null,
      reconciling = entry.reconcile,
      error = entry.error,
      retryRead = retryRead,
      mutating = mutating,
    )
  }

  fun beginRead(titleId: String): Ticket? {
    // The entry is created before the busy check so the ticket can be stored on it.
    val entry = entries.getOrPut(titleId) { Entry() }
    // Only one operation per title may be in flight.
    if (entry.ticket != null) return null
    return Ticket(titleId, ++generation, Operation.READ, revision).also { entry.ticket = it }
  }

  fun beginMutation(titleId: String, saved: Boolean): Ticket? {
    val entry = entries.getOrPut(titleId) { Entry() }
    // Only one operation per title may be in flight.  A known state is required so the click is a
    // real change, and a retry must first repair uncertainty with an explicit read.
    val current = entry.saved
    // Besides a busy title, this refuses an unknown state, a pending reconcile, a failed read, or
    // a click that repeats the current state.
    if (entry.ticket != null || current == null || entry.reconcile || entry.readFailure || current == saved) {
      return null
    }
    // Any older page snapshot may now know this title; invalidate it immediately, not after the
    // network write returns.
    revision++
    generation++
    return Ticket(
      titleId,
      generation,
      Operation.MUTATE,
      revision,
      requestedSaved = saved,
    ).also {
      entry.ticket = it
      entry.error = false
    }
  }

  fun completeRead(ticket: Ticket, saved: Boolean): Boolean {
    val entry = owned(ticket, Operation.READ) ?: return false
    // The read only reports an error after a failed mutation when it shows the lost write did not
    // land, e.g. requested true but the server says false.
    val repairedUncertainty = entry.reconcile && entry.unresolvedIntent != saved
    entry.saved = saved
    entry.ticket = null
    entry.reconcile = false
    entry.error = repairedUncertainty
    entry.readFailure = false
    entry.unresolvedIntent = null
    return true
  }

  fun completeMutation(ticket: Ticket, saved: Boolean): Boolean {
    val entry = owned(ticket, Operation.MUTATE) ?: return false
    // A result that disagrees with the requested state is not accepted.
    if (ticket.requestedSaved != saved) return false
    entry.saved = saved
    entry.ticket = null
    entry.reconcile = false
    entry.error = false
    entry.readFailure = false
    entry.unresolvedIntent = null
    // Invalidates page tickets begun during the in-flight mutation.
    revision++
    return true
  }

  /** Returns true only for the owning current ticket. */
  fun failed(ticket: Ticket): Boolean {
    val entry = owned(ticket, ticket.operation) ?: return false
    entry.ticket = null
    entry.error = true
    if (ticket.operation == Operation.MUTATE) {
      entry.reconcile = true
      entry.unresolvedIntent = ticket.requestedSaved
      // Invalidate in-flight page snapshots while keeping reconcile/error set.
      revision++
    } else {
      entry.readFailure = true
    }
    return true
  }

  /**
   * A cancelled request is treated as a failure because its server outcome is just as unknown.
   */
  fun cancelled(ticket: Ticket): Boolean = failed(ticket)

  /**
   * Each new page read supersedes all earlier ones, since acceptPage only takes the latest
   * generation.
   */
  fun beginPageRead(): PageTicket = PageTicket(++pageGeneration, revision)

  fun acceptPage(ticket: PageTicket, savedTitleIds: List<String>): Boolean {
    // A page is stale if a newer page began or any mutation started, completed or failed since it
    // began, or clear() ran.
    if (ticket.generation != pageGeneration || ticket.revision != revision) return false
    for (id in savedTitleIds) {
      val entry = entries.getOrPut(id) { Entry() }
      // The page position is only degraded-read truth for a title that has not had an explicit
      // local operation while the request was in flight.
      if (entry.ticket == null && !entry.reconcile && !entry.error) entry.saved = true
    }
    return true
  }

  fun clear() {
    entries.clear()
    // Every counter is bumped so tickets issued before clear() are rejected, even for recreated
    // entries.
    revision++
    pageGeneration++
    generation++
  }

  private fun owned(ticket: Ticket, operation: Operation): Entry? {
    val entry = entries[ticket.titleId] ?: return null
    // The ticket must be the one currently stored for this title and of the expected operation.
    return entry.takeIf { ticket.operation == operation && it.ticket == ticket }
  }
}
