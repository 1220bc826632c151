/*
 * Hands out choices in list order, skipping any whose provider string is excluded, and stops after
 * maxAttempts choices have been returned. take moves a cursor past skipped items, so an excluded
 * choice is gone for good even if it is later allowed. remaining only previews the list and does
 * not move the cursor.
 */
package tv.tornelia.app

/** A finite ordered pool whose attempts never exceed the configured automatic choice cap. */
internal class AutomaticChoicePool<T>(
    private val choices: List<T>,
    private val maxAttempts: Int,
    private val provider: (T) -> String
) {
    private var index = 0
    var attempts = 0
        private set

    fun remaining(excludedProviders: Set<String>): List<T> =
        if (attempts >= maxAttempts) emptyList()
        else choices.drop(index).filterNot { provider(it) in excludedProviders }

    fun take(excludedProviders: Set<String>): T? {
        if (attempts >= maxAttempts) return null
        while (index < choices.size) {
            val choice = choices[index++]
            if (provider(choice) !in excludedProviders) {
                attempts += 1
                return choice
            }
        }
        return null
    }
}
