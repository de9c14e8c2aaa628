package com.galnenia.installer.network

import java.net.Inet4Address
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.Socket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.withContext

/**
 * Finds head units by their open ADB port on the /24 of the phone's Wi-Fi or hotspot.
 */
class NetworkScanner {

    data class FoundDevice(val ip: String)

    suspend fun scan(
        onProgress: (Int, Int) -> Unit,
        onDeviceFound: (FoundDevice) -> Unit
    ): List<FoundDevice> = withContext(Dispatchers.IO) {
        /**
         * With no Wi-Fi or hotspot address, this returns no devices and reports no progress.
         */
        val prefix = subnetPrefix() ?: return@withContext emptyList()
        val lock = Any()
        var done = 0
        // All probes at once; Dispatchers.IO bounds how many run together
        (1..HOSTS).map { host ->
            async {
                val device = FoundDevice("$prefix.$host").takeIf { isAdbOpen(it.ip) }
                // Callbacks run one at a time under the lock, so done counts 1..254 without gaps
                // and the last call is (254, 254).
                synchronized(lock) {
                    device?.let(onDeviceFound)
                    onProgress(++done, HOSTS)
                }
                device
            }
        }.awaitAll().filterNotNull()
    }

    private fun isAdbOpen(ip: String) = runCatching {
        // Any listener on 5555 counts; a refused or 500 ms timed-out connect counts as closed.
        Socket().use { it.connect(InetSocketAddress(ip, ADB_PORT), TIMEOUT_MS) }
    }.isSuccess

    /** The first three octets: the `galnenia.subnet` system property, else the Wi-Fi / hotspot interface's. */
    private fun subnetPrefix(): String? = System.getProperty("galnenia.subnet")
        ?: NetworkInterface.getNetworkInterfaces().toList()
            .filter { iface -> iface.isUp && WIFI_NAMES.any { iface.name.startsWith(it) } }
            .flatMap { it.inetAddresses.toList() }
            .firstOrNull { it is Inet4Address }
            ?.hostAddress?.substringBeforeLast('.')

    companion object {
        private const val HOSTS = 254
        private const val ADB_PORT = 5555
        private const val TIMEOUT_MS = 500
        private val WIFI_NAMES = listOf("wlan", "swlan", "ap")
    }
}
