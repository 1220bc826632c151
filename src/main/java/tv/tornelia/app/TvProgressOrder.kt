/*
 * Validates timestamps that carry a zone offset and orders progress records by them at nanosecond
 * precision. `stamp` turns a value into epoch milliseconds for the whole seconds plus the fraction
 * in nanoseconds. `compare` orders by start time, using the update time when the start is missing
 * or invalid, then breaks ties on the update time.
 */
package tv.tornelia.app

import java.text.SimpleDateFormat
import java.util.Locale

object TvProgressOrder {
    fun validTimestamp(value: String?): Boolean = stamp(value) != null

    private fun stamp(value: String?): Pair<Long, Int>? {
        val match =
            Regex("""^(\d{4}-\d{2}-\d{2}T\d{2}:\d{2}:\d{2})(?:\.(\d{1,9}))?(Z|[+-]\d{2}:?\d{2})$""")
                .matchEntire(value.orEmpty()) ?: return null
        // The offset is reshaped for SimpleDateFormat's Z pattern: Z becomes +0000 and +05:30
        // becomes +0530.
        val zone = if (match.groupValues[3] == "Z") "+0000" else match.groupValues[3].replace(":", "")
        val milliseconds =
            try {
                // Non-lenient parsing rejects out-of-range fields such as month 13 instead of
                // rolling them over.
                SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).apply {
                    isLenient = false
                }.parse(match.groupValues[1] + zone)?.time ?: return null
            } catch (_: Exception) {
                return null
            }
        // The fraction is padded to nine digits: .5 gives 500000000, and no fraction gives 0.
        val fraction = match.groupValues[2].padEnd(9, '0').toInt()

        return milliseconds to fraction
    }

    private fun compareStamp(
        left: Pair<Long, Int>?,
        right: Pair<Long, Int>?,
    ): Int {
        return when {
            left == null && right == null -> {
                0
            }

            // A missing or invalid stamp sorts before any valid one.
            left == null -> {
                -1
            }

            right == null -> {
                1
            }

            left.first.compareTo(right.first) != 0 -> {
                left.first.compareTo(right.first)
            }

            else -> {
                left.second.compareTo(right.second)
            }
        }
    }

    fun compare(
        firstStarted: String?,
        firstUpdated: String?,
        secondStarted: String?,
        secondUpdated: String?,
    ): Int {
        val order =
            compareStamp(stamp(firstStarted) ?: stamp(firstUpdated), stamp(secondStarted) ?: stamp(secondUpdated))
        if (order != 0) {
            return order
        }
        return compareStamp(stamp(firstUpdated), stamp(secondUpdated))
    }
}
