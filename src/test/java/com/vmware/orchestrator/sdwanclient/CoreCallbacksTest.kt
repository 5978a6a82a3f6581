/*
 * Calls AnandaVpnService's core callbacks directly on a freshly created service and checks their
 * results. These cover the tunnel device and its routes, the stored key, the time-window check,
 * log zipping and the settings the core reads at init. A shadow of VpnService.Builder keeps the
 * last builder that established a tunnel, so the routes and DNS servers it was given can be read
 * back by reflection.
 */
package com.vmware.orchestrator.sdwanclient

import android.content.Context
import android.net.RouteInfo
import android.net.VpnService
import android.os.ParcelFileDescriptor
import device.ShadowVpnServiceBuilder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.ReflectionHelpers.getField
import java.io.File
import java.util.TimeZone
import java.util.zip.ZipFile

/** AnandaVpnService's callbacks, called as the native core calls them. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [CoreCallbacksTest.TunBuilder::class])
class CoreCallbacksTest {

    /** The device's VPN interface, keeping the builder it was established from. */
    @Implements(VpnService.Builder::class)
    class TunBuilder : ShadowVpnServiceBuilder() {
        /**
         * Filled by Robolectric with the real builder this shadow belongs to.
         */
        @field:RealObject lateinit var builder: VpnService.Builder
        /**
         * Records the builder only after establish returns, so last belongs to the latest tunnel.
         */
        @Implementation
        public override fun establish(): ParcelFileDescriptor = super.establish().also { last = builder }
        companion object { lateinit var last: VpnService.Builder }
    }

    private lateinit var service: AnandaVpnService

    @Before
    fun setUp() {
        Device.setUp()
        service = Robolectric.buildService(AnandaVpnService::class.java).create().get()
    }

    private fun waitForInit() = Device.waitFor("the core's init") { Device.coreLog().contains("init") }

    /**
     * The address arguments are fixed. Only routes and dns vary, and passing a DNS server also
     * sets the static-DNS flag.
     */
    private fun tun(routes: String?, dns: String?) =
        service.createTunDevice("10.8.0.2", 24, 1400, "fd00:8::2", 64, routes, dns != null, dns)

    private fun routes() = getField<List<RouteInfo>>(TunBuilder.last, "mRoutes").map { "${it.destination}" }

    @Test
    fun createTunDeviceTakesTheRoutesOrStaticDnsAndCloseTunDeviceClosesIt() {
        // The two entries of the JSON list become the tunnel's routes, and the returned descriptor
        // is the one kept in localTunnel.
        val fd = tun("""[{"ipv4":"10.9.0.0","prefixLen":16},{"ipv4":"172.16.0.0","prefixLen":12}]""", null)
        assertEquals(listOf("10.9.0.0/16", "172.16.0.0/12"), routes())
        val tunnel = getField<ParcelFileDescriptor>(service, "localTunnel")
        assertEquals(fd, tunnel.fd)
        service.closeTunDevice()
        // closeTunDevice closes that descriptor, so it is no longer valid.
        assertFalse(tunnel.fileDescriptor.valid())

        // With no routes given, the static DNS server gets a single /32 route and is set as the
        // tunnel's DNS server.
        assertTrue(tun("", "10.8.0.53") >= 0)
        assertEquals(listOf("10.8.0.53/32"), routes())
        assertEquals(listOf("10.8.0.53"), getField<List<String>>(getField(TunBuilder.last, "mConfig"), "dnsServers"))

        // The failure is checked in the core's log, so the test first waits for the core's init to
        // appear there.
        waitForInit()
        // A route lacking prefixLen makes createTunDevice return -1.
        assertEquals(-1, tun("""[{"ipv4":"10.9.0.0"}]""", null))
        assertTrue(Device.coreLog().contains("failed to create tun device, error:"))
    }

    @Test
    fun getKeyGivesTheSameKeyAgainAndNoneOnceTheStoredOneIsLost() {
        // getKey gives a 32-character key and the same one on the next call. Once the preferences
        // holding it are cleared, it yields no key rather than making a new one.
        val key = service.getKey()
        assertEquals(32, key.length)
        assertEquals(key, service.getKey())
        Device.app.getSharedPreferences("COM_ANANDA_ANANDA_UI_SECURE_STORAGE", Context.MODE_PRIVATE).edit().clear().commit()
        assertEquals("", service.getKey())
    }

    @Test
    fun allowKeepsToTheWindowAndItsRecurrence() {
        // Turns a day and time into a full UTC timestamp, with - giving no date at all.
        fun d(s: String) = if (s == "-") "" else "2024-01-${s}:00+0000"
        val day = "01T10:00 01T12:00"
        val night = "01T22:00 02T02:00"
        // now, start, end, recurrence end, weeks, type (0 none, 1 days, 5 weekdays), weekday mask,
        // allowed; 2024-01-01 is a Monday.
        listOf(
            "01T11:00 $day - 0 0 0 true", // inside one day
            "01T10:00 $day - 0 0 0 false", // the start and end themselves
            "01T12:00 $day - 0 0 0 false",
            "01T23:30 $night - 0 0 0 true", // across midnight
            "02T01:00 $night - 0 0 0 true",
            "02T03:00 $night - 0 0 0 false",
            "05T11:00 $day 10T00:00 0 1 0 true", // recurrence end
            "11T11:00 $day 10T00:00 0 1 0 false",
            "03T11:00 $day - 1 1 0 true", // week count
            "09T11:00 $day - 1 1 0 false",
            "05T11:00 $day - 0 5 62 true", // weekday mask Mon-Fri: Friday, Saturday
            "06T11:00 $day - 0 5 62 false",
            "05T23:30 $night - 0 5 62 true", // Friday night, before its midnight
            "05X11:00 $day - 0 0 0 false", // a bad date
        ).forEach { row ->
            val c = row.split(" ")
            // Column 5 doubles as the recurring flag: any type but 0 makes the window recur. A
            // week count of 1 covers the day two days after the first but not the one eight days
            // after.
            assertEquals(row, c[7].toBoolean(), service.allow(d(c[0]), "UTC", d(c[1]), "UTC", d(c[2]),
                c[5] != "0", d(c[3]), c[4].toInt(), c[5].toInt(), c[6].toInt()))
        }
    }

    @Test
    fun zipPacksOnlyTheAnandaFilesAndGivesItsPath() {
        val dir = File(Device.app.filesDir, "z").apply { mkdirs() }
        listOf("ananda.log", "ananda.1.log", "other.log").forEach { File(dir, it).writeText(it) }
        // Only the two ananda logs go into the archive and other.log stays out. The archive is
        // written into the same directory and its path returned; for a missing directory the
        // result is empty.
        val path = service.zip("logs.zip", dir.path)
        assertEquals(File(dir, "logs.zip").path, path)
        ZipFile(path).use { zip ->
            assertEquals(listOf("ananda.1.log", "ananda.log"), zip.entries().toList().map { it.name }.sorted())
            assertEquals("ananda.log", zip.getInputStream(zip.getEntry("ananda.log")).reader().readText())
        }
        assertEquals("", service.zip("logs.zip", File(dir, "none").path))
    }

    @Test
    fun theCoreReadsItsSettingsThroughTheCallbacks() {
        waitForInit() // in getFilesDirectoryPath()/logs
        // The core's init line carries the fingerprint and time zone it read back through the
        // service's callbacks.
        assertTrue(Device.coreLog().contains("fingerprint=${service.getFingerPrint()} timezone=${TimeZone.getDefault().id}"))
    }
}
