/*
 * Loads decoded artwork for the caller's ordered list of visible keys, using a bounded worker
 * pool, a byte-budgeted LRU cache and a caller-supplied delivery hop. update sets the wanted keys
 * and cancels jobs for dropped keys. pump opens fetches for pending keys up to maxWorkers. run
 * reads and decodes outside the lock, then caches the result and passes it to deliver, whose
 * callback calls onResult. All shared state is guarded by lock, and every completion calls pump
 * again. A job's result counts only while its generation still matches, so retire discards
 * in-flight work before close shuts the pool down.
 */
package tv.tornelia.app

import java.io.Closeable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException

internal class ArtworkRequests<T : Any>(
    private val fetcher: ArtworkFetcher,
    private val decode: (ByteArray, Boolean) -> T?,
    private val sizeOf: (T) -> Int,
    private val deliver: (() -> Unit) -> Unit,
    private val onResult: (ArtworkKey, T) -> Unit,
    private val maxWorkers: Int = 3,
    private val maxPending: Int = 32,
    private val cacheBudget: Int = 24 * 1024 * 1024
) : Closeable {
    private val lock = Any()
    private val workers: ExecutorService = Executors.newFixedThreadPool(maxWorkers)
    private val active = LinkedHashSet<Job>()
    // Access-ordered, so iteration starts at the least recently used entry.
    private val cache = LinkedHashMap<ArtworkKey, T>(16, 0.75f, true)
    private var desired: List<ArtworkKey> = emptyList()
    private val failures = LinkedHashSet<ArtworkKey>()
    /**
     * Keys already decoded in this generation. This keeps a result too large to cache from being
     * fetched again.
     */
    private val fulfilled = LinkedHashSet<ArtworkKey>()
    private var cacheBytes = 0
    /**
     * Incremented by retire. A job stamped with an older value is ignored when it completes.
     */
    private var generation = 0L
    private var closed = false

    internal val activeCount: Int
        get() = synchronized(lock) { active.size }

    internal val pendingCount: Int
        get() = synchronized(lock) { pending().size }

    internal val cachedBytes: Int
        get() = synchronized(lock) { cacheBytes }

    fun cached(key: ArtworkKey): T? = synchronized(lock) { cache[key] }

    fun update(keys: List<ArtworkKey>) = synchronized(lock) {
        if (closed) return@synchronized
        desired = keys.distinct()
        val desiredSet = desired.toSet()
        failures.retainAll(desiredSet)
        fulfilled.retainAll(desiredSet)
        active.filter { it.key !in desiredSet }.forEach { it.cancel() }
        // A cancelled job that is waiting on deliver is dropped here so it stops holding a worker
        // slot. Jobs that are still running stay until run removes them.
        active.removeAll { it.cancelled && it.awaitingDelivery }
        pump()
    }

    fun retire() = synchronized(lock) {
        generation += 1
        desired = emptyList()
        failures.clear()
        fulfilled.clear()
        active.forEach { it.cancel() }
        active.removeAll { it.awaitingDelivery }
    }

    override fun close() = synchronized(lock) {
        if (closed) return@synchronized
        closed = true
        retire()
        cache.clear()
        cacheBytes = 0
        workers.shutdownNow()
    }

    private fun pending(): List<ArtworkKey> {
        // Cancelled jobs still fill slots in active but do not block their key, so a key that is
        // dropped and then re-added can start a fresh job.
        val activeKeys = active.filterNot { it.cancelled }.mapTo(mutableSetOf()) { it.key }
        return desired.filter {
            it !in cache && it !in failures && it !in fulfilled && it !in activeKeys
        }.take(maxPending)
    }

    private fun pump() {
        if (closed) return
        for (key in pending()) {
            // Cancelled jobs count toward maxWorkers too. Keys left over wait for a later pump.
            if (active.size >= maxWorkers) break
            val fetch = try {
                fetcher.open(key)
            } catch (_: Exception) {
                // A key whose open throws stays failed until it leaves the desired list or retire
                // clears failures.
                failures.add(key)
                continue
            }
            val job = Job(key, generation, fetch)
            active.add(job)
            try {
                workers.execute { run(job) }
            } catch (_: RejectedExecutionException) {
                active.remove(job)
                job.cancel()
                continue
            }
        }
    }

    private fun run(job: Job) {
        val result = try {
            if (job.cancelled) null
            else job.fetch.read().let { if (job.cancelled) null else decode(it, job.key.wide) }
        } catch (error: Throwable) {
            // Every failure still leaves the pool pumping so later visible keys continue loading.
            synchronized(lock) {
                // Only a current, uncancelled job for a key that is still wanted records a
                // failure. A stale job just frees its slot.
                if (!closed && !job.cancelled && job.generation == generation && job.key in desired) {
                    failures.add(job.key)
                }
                if (!job.awaitingDelivery) active.remove(job)
                pump()
            }
            // Exceptions end here after the bookkeeping. Errors are rethrown on the worker thread.
            if (error is Exception) return
            throw error
        }
        synchronized(lock) {
            if (!closed && !job.cancelled && job.generation == generation && job.key in desired) {
                if (result != null) {
                    fulfilled.add(job.key)
                    val bytes = sizeOf(result)
                    // Results of zero bytes or above the whole budget are delivered but not
                    // cached. For example, a 30 MiB image with the default 24 MiB budget is not
                    // cached.
                    if (bytes in 1..cacheBudget) {
                        // Adds the new size minus the size of any replaced entry. Replacing a 2
                        // MiB entry with a 3 MiB one adds 1 MiB.
                        cacheBytes += bytes - (cache.put(job.key, result)?.let(sizeOf) ?: 0)
                        while (cacheBytes > cacheBudget) {
                            // Evicts from the least recently used end. The entry just put is the
                            // most recent, and it fits the budget by itself, so the loop stops
                            // before reaching it.
                            val eldest = cache.entries.iterator()
                            cacheBytes -= sizeOf(eldest.next().value)
                            eldest.remove()
                        }
                    }
                    // Keeps the job in active, holding its worker slot, until the deliver callback
                    // removes it.
                    job.awaitingDelivery = true
                    deliver {
                        synchronized(lock) {
                            // Checked again because update, retire or close may have run between
                            // scheduling and delivery.
                            if (!closed && !job.cancelled && job.generation == generation && job.key in desired) {
                                onResult(job.key, result)
                            }
                            active.remove(job)
                            pump()
                        }
                    }
                } else {
                    failures.add(job.key)
                }
            }
            if (!job.awaitingDelivery) active.remove(job)
            pump()
        }
    }

    /**
     * Tracks one fetch. cancelled is volatile because run reads it on a worker thread without the
     * lock, while awaitingDelivery is only read and written under the lock.
     */
    private class Job(val key: ArtworkKey, val generation: Long, val fetch: ArtworkFetch) {
        var awaitingDelivery = false
        @Volatile
        var cancelled = false

        /**
         * Repeat calls do nothing, so the underlying fetch is cancelled once.
         */
        fun cancel() {
            if (!cancelled) {
                cancelled = true
                fetch.cancel()
            }
        }
    }
}
