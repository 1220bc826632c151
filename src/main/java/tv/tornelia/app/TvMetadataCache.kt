/*
 * Keeps up to capacity string-keyed values, each with the time it was verified, and returns a
 * value only while it is not invalidated and younger than ttlMs. Each write moves its key to the
 * end of the insertion-ordered map, and reads never reorder it, so the oldest write is evicted
 * first. Invalidation only sets a flag, which a rewrite of the key clears.
 */
package tv.tornelia.app

internal class TvMetadataCache<T>(
    private val capacity: Int = 24,
    private val ttlMs: Long = 60_000L,
    private val now: () -> Long
) {
    private data class Entry<T>(
        val value: T,
        val at: Long,
        var invalidated: Boolean = false
    )

    private val entries = LinkedHashMap<String, Entry<T>>()

    init {
        require(capacity > 0 && ttlMs > 0)
    }

    operator fun get(key: String): T? {
        val entry = entries[key] ?: return null
        return entry.value.takeIf { entry.fresh(now()) }
    }

    operator fun set(key: String, value: T) {
        putAt(key, value, now())
    }

    fun putAt(key: String, value: T, verifiedAt: Long) {
        entries.remove(key)
        // At the default capacity of 24, a 25th distinct key drops the first-inserted one, even if
        // that key was read a moment ago.
        if (entries.size >= capacity) entries.remove(entries.keys.first())
        entries[key] = Entry(value, verifiedAt)
    }

    /**
     * Unlike get, this still returns the time after the TTL has passed; only an invalidated entry
     * yields null.
     */
    fun timestamp(key: String): Long? = entries[key]?.takeIf { !it.invalidated }?.at

    fun freshTimestampMatching(matches: (T) -> Boolean): Long? {
        val currentTime = now()
        return entries.values
            .filter { it.fresh(currentTime) && matches(it.value) }
            .maxOfOrNull { it.at }
    }

    fun remove(key: String) {
        entries.remove(key)
    }

    fun invalidate(key: String) {
        entries[key]?.invalidated = true
    }

    fun invalidateAll() {
        entries.values.forEach { it.invalidated = true }
    }

    fun clear() {
        entries.clear()
    }

    /**
     * A timestamp later than currentTime counts as stale; with ttlMs 60 000 and at 1 000, the
     * entry is fresh up to 60 999 and stale at 61 000.
     */
    private fun Entry<T>.fresh(currentTime: Long): Boolean =
        !invalidated && currentTime >= at && currentTime - at < ttlMs
}
