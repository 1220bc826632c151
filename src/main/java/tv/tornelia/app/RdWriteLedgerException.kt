package tv.tornelia.app

/** The write ledger could not record or read an intent. */
internal open class RdWriteLedgerException(message: String = "Provider write ledger unavailable") : Exception(message)
