package tv.tornelia.app

/**
 * A provider write that was started: [kind] is "link", "create" or "selection", [operation] the
 * plan or ledger id it belongs to, and [knownIds] the hashed provider ids known before the write.
 */
internal data class RdWriteIntent(val kind: String, val operation: String, val knownIds: Set<String> = emptySet())
