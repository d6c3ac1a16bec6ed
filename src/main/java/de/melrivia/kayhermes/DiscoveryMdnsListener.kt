package de.melrivia.kayhermes

import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import java.util.concurrent.CountDownLatch

/**
 * Collects resolved IPv4 hosts from an mDNS discovery. The shared list also serves as the lock for
 * the resolve flag, and the latch is counted down on a first usable address or when discovery
 * cannot start.
 */
class DiscoveryMdnsListener(
    private val fertig: CountDownLatch,
    private val gefunden: MutableList<String>,
    private val nsd: NsdManager,
) : NsdManager.DiscoveryListener {
    private var aufloesen = true

    override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) = fertig.countDown()

    override fun onServiceFound(info: NsdServiceInfo) {
        // Only one resolve may run at a time; the flag is cleared until it finishes or fails.
        synchronized(gefunden) {
            if (!aufloesen) return
            aufloesen = false
        }
        nsd.resolveService(
            info,
            object : NsdManager.ResolveListener {
                override fun onResolveFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {
                    synchronized(gefunden) { aufloesen = true }
                }

                override fun onServiceResolved(r: NsdServiceInfo) {
                    val host = r.host?.hostAddress
                    // Accept IPv4 addresses only.
                    if (!host.isNullOrBlank() && !host.contains(':')) {
                        synchronized(gefunden) {
                            // Skips duplicates, since the same host can be announced and resolved
                            // more than once.
                            if (host !in gefunden) gefunden += host
                        }
                        // Released once an IPv4 host is in the list, new or not, so the flag stays
                        // false and later found services are ignored.
                        fertig.countDown()
                    } else {
                        // Reopens resolving so another announced service can supply an IPv4
                        // address.
                        synchronized(gefunden) { aufloesen = true }
                    }
                }
            },
        )
    }

    override fun onServiceLost(serviceInfo: NsdServiceInfo) = Unit

    override fun onDiscoveryStarted(serviceType: String) = Unit

    override fun onDiscoveryStopped(serviceType: String) = Unit

    override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) = Unit
}
