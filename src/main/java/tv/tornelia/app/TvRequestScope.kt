package tv.tornelia.app

import java.io.Closeable
import java.util.concurrent.RejectedExecutionException

/** Tracks cancellable TV requests so they can all be cancelled together. */
class TvRequestScope {
    private val lock = Any()
    private val active = mutableSetOf<Registration>()
    @Volatile var isCancelled = false
        private set

    fun throwIfCancelled() {
        if (isCancelled) throw TvRequestCancelledException()
    }

    fun cancel() {
        var callbacks: List<() -> Unit> = emptyList()
        synchronized(lock) {
            if (isCancelled) return
            isCancelled = true
            // Each callback is detached under the lock, so a registration closed concurrently
            // cannot have its callback run twice.
            callbacks = active.mapNotNull { it.callback.also { callback -> it.callback = null } }
            active.clear()
        }
        // Callbacks run outside the lock, so a callback that closes its registration or registers
        // again cannot deadlock.
        callbacks.forEach { cancelSafely(it) }
    }

    /**
     * Returns a handle that keeps the request registered until [Closeable.close]
     * is called. Registering after cancellation invokes [cancel] and throws. At
     * most [MAX_ACTIVE_REQUESTS] requests may be registered at once.
     */
    internal fun register(cancel: () -> Unit): Closeable {
        val registration = synchronized(lock) {
            // Returning null instead of throwing here lets the cancel callback run after the lock
            // is released.
            if (isCancelled) return@synchronized null
            // The cap is checked only while not cancelled; the caller's cancel callback is not run
            // when the limit is hit.
            if (active.size >= MAX_ACTIVE_REQUESTS) {
                throw RejectedExecutionException("Too many active TV requests")
            }
            Registration(cancel).also { active += it }
        } ?: run {
            // A late registrant is cancelled at once, so work started after cancel() still gets
            // stopped.
            cancelSafely(cancel)
            throw TvRequestCancelledException()
        }
        return registration
    }

    internal val activeRequestCount: Int get() = synchronized(lock) { active.size }

    private inner class Registration(var callback: (() -> Unit)?) : Closeable {
        override fun close() {
            synchronized(lock) {
                active.remove(this)
                callback = null
            }
        }
    }

    private fun cancelSafely(callback: () -> Unit) {
        try {
            callback()
        } catch (_: Exception) {
            // One request's cancellation failure cannot block other request owners.
        }
    }

    companion object {
        private val threadScope = ThreadLocal<TvRequestScope?>()

        // Runs work with the given scope as the current thread's scope and
        // restores the previous one afterwards.
        fun <T> withCurrent(scope: TvRequestScope, work: () -> T): T {
            val previous = threadScope.get()
            threadScope.set(scope)
            return try {
                // Checked both before and after work, so a cancel during work still throws even
                // when work returns normally.
                scope.throwIfCancelled()
                work().also { scope.throwIfCancelled() }
            } finally {
                // Removes the entry rather than storing null, so pooled threads keep no scope
                // after the outermost call.
                if (previous == null) threadScope.remove() else threadScope.set(previous)
            }
        }

        internal fun current(): TvRequestScope? = threadScope.get()
        private const val MAX_ACTIVE_REQUESTS = 64
    }
}
