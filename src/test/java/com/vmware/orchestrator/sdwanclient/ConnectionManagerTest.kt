/*
 * Checks how the service's ConnectionManager follows the device's networks. It is online while a
 * network with a transport is present and hands the current network's DNS server to the core
 * through getDnsServer. It also reports switches between networks to the core's log.
 */
package com.vmware.orchestrator.sdwanclient

import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkCapabilities.TRANSPORT_CELLULAR
import android.net.NetworkCapabilities.TRANSPORT_WIFI
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.util.ReflectionHelpers.getField
import java.net.InetAddress

/** The service's ConnectionManager, driven by Robolectric's network callbacks. */
@RunWith(RobolectricTestRunner::class)
class ConnectionManagerTest {

    @Before
    fun setUp() = Device.setUp()

    private val connectivity get() = shadowOf(Device.app.getSystemService(ConnectivityManager::class.java))

    /** The network gets [transports] (none: it is lost), with its DNS server. */
    private fun network(id: Int, dns: String, vararg transports: Int): Network {
        val network = ShadowNetwork.newInstance(id)
        connectivity.setLinkProperties(network, LinkProperties().apply { addDnsServer(InetAddress.getByName(dns)) })
        connectivity.setNetworkCapabilities(network,
            NetworkCapabilities.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VCN_MANAGED)
                .apply { transports.forEach { addTransportType(it) } }.build())
        // Idling the main looper runs the network callbacks, so the manager has seen the change
        // before the helper returns.
        shadowOf(Looper.getMainLooper()).idle()
        return network
    }

    @Test
    fun switchesBetweenWifiAndCellularAreReportedToTheCoreWithTheDnsInUse() {
        val service = Robolectric.buildService(AnandaVpnService::class.java).create().get()
        Device.waitFor("the core's init") { Device.coreLog().contains("init") }
        // Read by reflection from the private field, since the test needs the manager the service
        // created.
        val manager = getField<ConnectionManager>(service, "connectionManager")
        // getDnsServer fills the array and returns how many entries it wrote, so take keeps just
        // those.
        fun dns() = Array(4) { "" }.let { it.take(service.getDnsServer(it)) }
        fun changes() = Device.coreLog().lines().filter { "network change" in it }.map { it.substringAfter("change: ") }

        assertFalse(manager.isOnline)
        network(100, "192.168.1.1", TRANSPORT_WIFI)
        assertTrue(manager.isOnline)
        assertEquals(listOf("192.168.1.1"), dns())
        network(100, "192.168.1.1")
        assertFalse(manager.isOnline)

        network(101, "10.0.0.53", TRANSPORT_CELLULAR)
        assertTrue(manager.isOnline)
        assertEquals(listOf("10.0.0.53"), dns())
        network(100, "192.168.1.1", TRANSPORT_WIFI)
        assertEquals(listOf("192.168.1.1"), dns())
        // Only the switch to cellular and the switch back to Wi-Fi are logged; the first Wi-Fi
        // network, met while offline, is not reported as a change.
        assertEquals(listOf("1 dns server(s) 10.0.0.53", "1 dns server(s) 192.168.1.1"), changes())
    }
}
