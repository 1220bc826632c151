package tv.tornelia.app

import java.security.MessageDigest

/**
 * Records provider writes that may have reached Real-Debrid, so an interrupted write is recovered
 * instead of repeated. Keys and known ids are stored only as [hash] digests.
 */
internal interface RdWriteLedger {
    fun get(id: String): RdWriteIntent?

    /** Records [intent] under a free [id]; an occupied id throws [RdWriteLedgerConflict]. */
    fun put(id: String, intent: RdWriteIntent)

    fun remove(id: String)

    fun find(kind: String, operation: String): List<RdWriteIntent>

    companion object {
        /** An in-process ledger; entries stay until removed. */
        fun memory(): RdWriteLedger = object : RdWriteLedger {
            // Every access to this map is done inside synchronized(intents).
            private val intents = HashMap<String, RdWriteIntent>()

            override fun get(id: String) = synchronized(intents) { intents[id] }

            override fun put(id: String, intent: RdWriteIntent) = synchronized(intents) {
                // The check and the insert share one lock, so two concurrent puts of the same id
                // cannot both succeed.
                if (id in intents) throw RdWriteLedgerConflict()
                intents[id] = intent
            }

            override fun remove(id: String) {
                synchronized(intents) { intents.remove(id) }
            }

            override fun find(kind: String, operation: String) = synchronized(intents) {
                // Returns a new list built under the lock, so callers never iterate the live map.
                intents.values.filter { it.kind == kind && it.operation == operation }
            }
        }

        /** SHA-256 of the UTF-8 bytes, as lowercase hex. */
        fun hash(value: String): String =
            MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
    }
}
