/*
 * Keeps one release-year choice per destination and writes it into request parameters. Valid years
 * run from FIRST_YEAR to the year after the current UTC year, capped at LAST_YEAR. The clock is a
 * constructor function, so this range moves with whatever it returns.
 */
package tv.tornelia.app

import java.util.Calendar
import java.util.TimeZone

/**
 * In-memory Movies/TV release-year filter; a null year means all years.
 */
class TvCatalogYears(
    private val currentUtcYear: () -> Int = {
        Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.YEAR)
    },
) {
    private val selections = mutableMapOf<String, Int>()

    // Lists "all years" first, then the newest year down: in 2025 this is null, 2026, 2025, down
    // to 1888.
    fun choices(): List<Int?> = listOf<Int?>(null) + (upperYear() downTo FIRST_YEAR).toList()

    fun selected(destination: String): Int? = if (supports(destination)) selections[destination] else null

    fun select(destination: String, year: Int?): Boolean {
        if (!supports(destination)) return false
        // This uses the same bound as choices, so only listed years are accepted.
        if (year != null && year !in FIRST_YEAR..upperYear()) return false
        if (year == null) selections.remove(destination) else selections[destination] = year
        return true
    }

    fun applyTo(destination: String, params: MutableMap<String, String>) {
        // The old year is removed first, so a stale value can't linger in reused params when the
        // destination has no selection.
        params.remove("year")
        selected(destination)?.let { params["year"] = it.toString() }
    }

    fun clear() = selections.clear()

    // Adding in Long keeps an Int.MAX_VALUE year from overflowing before it is clamped.
    private fun upperYear(): Int = (currentUtcYear() + 1L).coerceIn(FIRST_YEAR.toLong(), LAST_YEAR.toLong()).toInt()

    companion object {
        const val FIRST_YEAR = 1888
        const val LAST_YEAR = 2100

        fun supports(destination: String) = destination == "Movies" || destination == "TV Shows"

        fun label(year: Int?): String = year?.toString() ?: "All years"
    }
}
