/*
 * Builds per-provider bandwidth estimates from Media3 transfer callbacks and exposes them as
 * budgets for the current active network. Each estimate is tied to a network key, and every
 * refresh empties the estimate map when that key changes. A listener records the network when a
 * transfer starts, and its sample reports through record, which discards the bytes if the network
 * changed or the provider is not listed.
 */
package tv.tornelia.app

import android.content.Context
import android.net.ConnectivityManager
import android.os.SystemClock
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.TransferListener
import java.util.IdentityHashMap

internal object TvNetworkBandwidth {
    private val providers = setOf("real-debrid", "torbox")
    /**
     * Holds only samples taken on the network stored in network, because refresh clears the map on
     * any switch.
     */
    private val estimates = mutableMapOf<String, TvBandwidthEstimate>()
    private var network: String? = null

    /**
     * Null here, from no service, no active network or any exception, makes budgets return an
     * empty map and makes record ignore every sample.
     */
    private fun networkKey(context: Context): String? = try {
        context.getSystemService(Context.CONNECTIVITY_SERVICE)
            ?.let { it as? ConnectivityManager }
            ?.activeNetwork
            ?.toString()
    } catch (e: Exception) {
        null
    }

    @Synchronized
    private fun refresh(context: Context): String? = networkKey(context).also { current ->
        if (current != network) {
            estimates.clear()
            network = current
        }
    }

    @Synchronized
    fun budgets(context: Context): Map<String, Long> {
        if (refresh(context) == null) return emptyMap()
        // A provider whose estimate's budget() is null is left out of the map, not mapped to zero.
        return estimates.mapNotNull { (provider, estimate) ->
            estimate.budget()?.let { provider to it }
        }.toMap()
    }

    @Synchronized
    fun connectionKey(context: Context): String? = refresh(context)

    @Synchronized
    private fun record(
        context: Context,
        expectedNetwork: String?,
        provider: String,
        bytes: Long,
        elapsed: Long
    ) {
        // A sample counts only when its transfer started on a known network that is still the
        // active one and the provider is real-debrid or torbox.
        if (expectedNetwork == null || refresh(context) != expectedNetwork || provider !in providers) return
        estimates.getOrPut(provider) {
            TvBandwidthEstimate(now = SystemClock::elapsedRealtime)
        }.record(bytes, elapsed)
    }

    fun listener(context: Context, provider: String): TransferListener {
        val appContext = context.applicationContext
        // Identity keys keep DataSource instances that compare equal in separate entries; the
        // listener methods lock this listener object, not TvNetworkBandwidth.
        val transfers = IdentityHashMap<DataSource, TvTransferSample>()
        return object : TransferListener {
            override fun onTransferInitializing(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean) = Unit

            @Synchronized
            override fun onTransferStart(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean) {
                if (isNetwork) {
                    // The network is captured at start, so a transfer that spans a network switch
                    // adds nothing to the new network's estimate.
                    val transferNetwork = refresh(appContext)
                    transfers[source] = TvTransferSample(
                        now = SystemClock::elapsedRealtime,
                        record = { bytes, elapsed ->
                            TvNetworkBandwidth.record(appContext, transferNetwork, provider, bytes, elapsed)
                        }
                    )
                }
            }

            @Synchronized
            override fun onBytesTransferred(
                source: DataSource,
                dataSpec: DataSpec,
                isNetwork: Boolean,
                bytesTransferred: Int
            ) {
                if (isNetwork) transfers[source]?.transferred(bytesTransferred)
            }

            @Synchronized
            override fun onTransferEnd(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean) {
                // The entry is removed on every end, even a non-network one, and only network
                // transfers finish their sample.
                val transfer = transfers.remove(source) ?: return
                if (isNetwork) transfer.end()
            }
        }
    }
}
