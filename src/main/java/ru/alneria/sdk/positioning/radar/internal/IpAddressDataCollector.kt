/*
 * Reports the device's current IPv4 address as text, taken from the link addresses of the active
 * network via ConnectivityManager, skipping loopback, link-local and IPv6 entries and keeping the
 * first remaining one. No runtime permissions are needed, and a missing network, missing link
 * properties or no matching address gives null.
 */
package ru.alneria.sdk.positioning.radar.internal

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import java.net.Inet6Address
import java.net.NetworkInterface

internal class IpAddressDataCollector(context: Context) : DataCollector<String> {
    override fun requiredPermissions(): List<String> {
        return emptyList()
    }

    override fun hasPermissions(): Boolean {
        return true
    }

    private val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    override fun collect(): String? {
        return getIpAddress(connectivityManager.activeNetwork)
    }

    private fun getIpAddress(network: Network?): String? {
        if (network == null) {
            return null
        }

        val linkProperties = connectivityManager.getLinkProperties(network) ?: return null

        val addresses = linkProperties.linkAddresses ?: return null

        return addresses
            .mapNotNull { it.address }
            .filter { !it.isLoopbackAddress && !it.isLinkLocalAddress && it !is Inet6Address }
            .firstOrNull()?.hostAddress
    }

    /**
     * Scans every network interface instead of one network, and any exception thrown while
     * enumerating gives null.
     */
    private fun getLegacyIpAddress(): String? = try {
        NetworkInterface.getNetworkInterfaces()?.toList()?.let { networkInterfaces ->
            networkInterfaces.flatMap { it.inetAddresses.toList() }
                .filter { !it.isLoopbackAddress && !it.isLinkLocalAddress && it !is Inet6Address }
                .firstOrNull()?.hostAddress
        }
    } catch (e: Exception) {
        null
    }
}
