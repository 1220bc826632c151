/*
 * Keeps up to eight recent throughput samples and turns them into a conservative bitrate budget.
 * Both methods are synchronized, and the injected clock sets each sample's age.
 */
package tv.tornelia.app

class TvBandwidthEstimate(private val now: () -> Long) {
    private val samples = ArrayDeque<Sample>()

    @Synchronized
    fun record(bytes: Long, elapsedMs: Long) {
        if (bytes < 64 * 1024 || elapsedMs <= 0 || elapsedMs > 30_000 || elapsedMs < 500 && bytes < 2 * 1024 * 1024) return
        val bitsPerSecond = (bytes * 8_000.0 / elapsedMs.coerceAtLeast(500)).toLong()
            .coerceIn(64_000, 2_000_000_000)
        samples.addLast(Sample(now(), bitsPerSecond))
        while (samples.size > 8) samples.removeFirst()
    }

    @Synchronized
    fun budget(): Long? {
        val now = now()
        // Samples older than five minutes, or stamped after the current time, are discarded.
        while (samples.isNotEmpty() && (now - samples.first().at > 5 * 60_000 || now < samples.first().at)) {
            samples.removeFirst()
        }
        val values = samples.map { it.bitsPerSecond }.sorted()
        if (values.isEmpty()) return null
        // For samples of 1, 2, 3, 4 and 5 Mbps, index 1 is picked, giving 2 Mbps × 0.65 = 1.3
        // Mbps.
        val quartile = values[(values.size - 1) / 4]
        return (quartile * 0.65).toLong().coerceAtLeast(64_000)
    }

    private data class Sample(val at: Long, val bitsPerSecond: Long)
}
