package tv.tornelia.app

/** An intent is already recorded under the id, so an earlier write may have reached the provider. */
internal class RdWriteLedgerConflict : RdWriteLedgerException("Provider write already recorded")
