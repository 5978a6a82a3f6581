/*
 * Drives AnandaVpnService under Robolectric through start intents, local broadcasts and the
 * callbacks the core calls. It checks the answers the service broadcasts, the notifications it
 * posts and the lines the core writes to its log. Each test resets the device through
 * Device.setUp, then starts the service with start, which waits for the core's init before the
 * first start command. The service's handler runs on its own thread, so results are awaited with
 * Device.waitFor rather than read at once. tearDown stops that thread's looper before destroying
 * the service.
 */
package com.vmware.orchestrator.sdwanclient

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.os.Bundle
import android.os.Looper
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.firebase.messaging.RemoteMessage
import com.vmware.orchestrator.sdwanclient.AnandaVpnService.Companion as Vpn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowNetwork
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AnandaVpnServiceTest {
    private lateinit var vpn: ServiceController<AnandaVpnService>
    /**
     * Checked through hasMessages to see whether a token renewal is queued on the service's
     * handler.
     */
    private val renewal = 5 // refreshTokenSelfCommand

    @Before
    fun setUp() = Device.setUp()

    @After
    fun tearDown() {
        // Nothing to tear down when no service was built. The handler's looper is quit first so
        // its thread does not outlive the test.
        if (!::vpn.isInitialized) return
        vpn.get().serviceHandler?.looper?.quit()
        vpn.destroy()
    }

    /** Creates the service, waits for the core's init, then starts it with [intent]. */
    private fun start(intent: Intent = Intent()): AnandaVpnService {
        vpn = Robolectric.buildService(AnandaVpnService::class.java, intent).create()
        // The start command is sent only after the core has logged its init, so it reaches an
        // initialized core.
        Device.waitFor("the core's init") { Device.coreLog().contains("init gateway=localhost") }
        vpn.startCommand(0, 1)
        return vpn.get()
    }

    /**
     * A start intent carrying a login; passing refresh = null leaves out the refresh token.
     */
    private fun login(expiry: Long, refresh: String? = "r1") = Intent().putExtra(Vpn.LOGIN_TOKEN, "key")
        .putExtra(Vpn.USER_NAME, "ann").putExtra(Vpn.REFRESH_TOKEN, refresh).putExtra(Vpn.EXPIRATION_DATE, expiry)

    private fun send(intent: Intent) {
        LocalBroadcastManager.getInstance(Device.app).sendBroadcast(intent)
        // LocalBroadcastManager delivers on the main thread, so idling the main looper runs the
        // receivers before the test goes on.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private val notifications get() = shadowOf(Device.app.getSystemService(NotificationManager::class.java))
    /**
     * The text of each posted notification, null where one has none.
     */
    private fun texts() = notifications.allNotifications.map { it.extras.getCharSequence(Notification.EXTRA_TEXT)?.toString() }

    /** The ConnectionManager's network callbacks fire with a network that has link properties. */
    private fun goOnline() {
        val cm = shadowOf(Device.app.getSystemService(ConnectivityManager::class.java))
        val network = ShadowNetwork.newInstance(7)
        cm.setLinkProperties(network, LinkProperties())
        // Calls each registered callback directly, as the platform would when the network comes
        // up.
        cm.networkCallbacks.forEach { it.onAvailable(network) }
    }

    @Test
    fun plainStartInitsTheCoreAndAnswersWithTheState() {
        val started = Device.listen(MainActivity.SERVICE_STARTED_INTENT)
        start()
        assertTrue(File(Device.app.filesDir, "cacert.pem").length() > 0)
        Device.waitFor("the started answer") { started.isNotEmpty() }
        // A fresh service with no login reports the idle state in its started answer.
        assertEquals("SERVICE_IDLE", started[0].getStringExtra(MainActivity.SERVICE_STATE))
        assertEquals("1.25.0", started[0].getStringExtra(MainActivity.APP_VERSION_DATA))
        assertTrue(started[0].getStringExtra(MainActivity.CORE_VERSION_DATA)!!.isNotEmpty())
    }

    @Test
    fun loginIntentLogsInPostsTheLinkAndQueuesTheRenewal() {
        val loggedIn = Device.listen(MainActivity.LOGGEDIN_SERVICE_INTENT)
        val started = Device.listen(MainActivity.SERVICE_STARTED_INTENT)
        val service = start(login(3_600_000))
        Device.waitFor("the logged-in answer") { loggedIn.isNotEmpty() }
        assertEquals("10.8.0.2", loggedIn[0].getStringExtra(MainActivity.ANANDA_IP_ADDRESS_DATA))
        assertTrue(Regex("login tun fd=\\d+ address=10.8.0.2").containsMatchIn(Device.coreLog()))
        // With an expiry of 3 600 000 ms the renewal is scheduled 30 000 ms earlier, at 3 570 000
        // ms.
        assertTrue(Device.coreLog().contains("sendSelfMessage, delay: 3570000"))
        assertTrue(service.serviceHandler!!.hasMessages(renewal))
        Device.waitFor("the link notification") { texts() == listOf("Link established.\nIP: 10.8.0.2") }
        // A later start command with an empty intent answers with the logged-in state and the same
        // address.
        vpn.withIntent(Intent()).startCommand(0, 2)
        Device.waitFor("the started answer") { started.isNotEmpty() }
        assertEquals("SERVICE_LOGGEDIN", started[0].getStringExtra(MainActivity.SERVICE_STATE))
        assertEquals("10.8.0.2", started[0].getStringExtra(MainActivity.ANANDA_IP_ADDRESS_DATA))
    }

    /** An expiry of 30 s goes to renewal; with no refresh token, to each branch of handleLoginFailure. */
    @Test
    fun shortExpiryWithoutRefreshTokenEndsInLoginFailureHandling() {
        val required = Device.listen(LogOutActivity.LOGIN_REQUIRED_INTENT)
        val service = start(login(30_000, refresh = null))
        // An expiry of 30 000 ms minus that 30 000 ms margin leaves no wait. The renewal finds the
        // device offline and queues a retry after 30 000 ms, posting no notification.
        Device.waitFor("the offline retry") { service.serviceHandler!!.hasMessages(renewal) }
        assertTrue(Device.coreLog().contains("sendSelfMessage, delay: 30000"))
        assertTrue(texts().isEmpty())

        // Once online, the next start command ends in the missing-refresh-token failure, shown as
        // a notification while the app is not in the foreground.
        goOnline()
        vpn.startCommand(0, 2)
        Device.waitFor("the login-required notification") { texts() == listOf("No refresh token, please log in again") }
        // Tapping the notification opens MainActivity with LOGIN_REQUIRED_DATA set, which
        // MainActivity passes to Auth0Handler.login when the service reports it is not logged in.
        val open = shadowOf(notifications.allNotifications[0].contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, open.component!!.className)
        assertTrue(open.getBooleanExtra(MainActivity.LOGIN_REQUIRED_DATA, false))

        // With the app marked as in the foreground, the same failure is sent as
        // LOGIN_REQUIRED_INTENT instead of a second notification, so the count stays at one.
        send(Intent(Vpn.APP_FOREGROUND_INTENT).putExtra(Vpn.FOREGROUND_DATA, true))
        vpn.startCommand(0, 3)
        Device.waitFor("the login-required broadcast") { required.isNotEmpty() }
        assertEquals(1, texts().size)
        assertFalse(Device.coreLog().contains("login tun"))
    }

    @Test
    fun statsRequestAnswersWithTheCoresByteCounts() {
        val stats = Device.listen(Vpn.STATS_INTENT)
        val service = start()
        send(Intent(Vpn.STATS_REQUEST_INTENT))
        Device.waitFor("the stats") { stats.isNotEmpty() }
        // The -1 default tells a missing extra apart from a real count of zero.
        assertTrue(stats[0].getLongExtra(Vpn.STATS_DOWNLOAD_DATA, -1) >= 0)
        assertTrue(stats[0].getLongExtra(Vpn.STATS_UPLOAD_DATA, -1) >= 0)

        // Only the first call yields a broadcast: a false flag sends nothing and a malformed body
        // is only logged. Two broadcasts are seen in all, the second carrying 5 and 7.
        service.onStats(true, """{"ReceivedAmount":5,"SentAmount":7}""")
        service.onStats(false, "")
        service.onStats(true, "{")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(2, stats.size)
        assertEquals(5L, stats[1].getLongExtra(Vpn.STATS_DOWNLOAD_DATA, -1))
        assertEquals(7L, stats[1].getLongExtra(Vpn.STATS_UPLOAD_DATA, -1))
        assertTrue(Device.coreLog().contains("failed to parse statistics: {"))
    }

    /** A logout, and a login the core refuses, both end logged out with the renewal cancelled. */
    @Test
    fun logoutAndRefusedLoginCancelTheRenewal() {
        val loggedIn = Device.listen(MainActivity.LOGGEDIN_SERVICE_INTENT)
        val loggedOut = Device.listen(MainActivity.LOGOUT_AUTH0_INTENT)
        val service = start(login(3_600_000))
        Device.waitFor("the logged-in answer") { loggedIn.isNotEmpty() }
        // A logout makes the core log out, tells MainActivity to sign out through
        // LOGOUT_AUTH0_INTENT, and removes the queued renewal.
        send(Intent(Vpn.LOGOUT_INTENT))
        Device.waitFor("the logout") { loggedOut.isNotEmpty() }
        assertTrue(Device.coreLog().contains("INFO logout"))
        assertFalse(service.serviceHandler!!.hasMessages(renewal))

        // The same login with its token replaced is refused by the core and ends like a logout: a
        // second LOGOUT_AUTH0_INTENT and no renewal queued.
        vpn.withIntent(login(3_600_000).putExtra(Vpn.LOGIN_TOKEN, "")).startCommand(0, 2)
        Device.waitFor("the refused login") { loggedOut.size == 2 }
        assertTrue(Device.coreLog().contains("login failed: no key"))
        assertFalse(service.serviceHandler!!.hasMessages(renewal))
    }

    @Test
    fun coreNotificationsPostTheirText() {
        val service = start()
        // Builds a CONNECTION notification with the given subtype; each link text ends with the
        // address line held in ip.
        fun link(sub: String) = """{"SubType":"$sub","Type":"CONNECTION","IPV4":"10.8.0.9","name":"ann"}"""
        val ip = ".\nIP: 10.8.0.9"
        // Each JSON body maps to the one text it should post, or to null where it posts nothing.
        val cases = mapOf(
            link("ESTABLISHED") to "Link established$ip",
            link("DISCONNECTED") to "Link disconnected$ip",
            link("FAILED") to "Link failed$ip",
            link("BLOCKED") to "Link blocked$ip",
            link("NOTACTIVE") to "The remote client is not active$ip",
            link("BlockedRule") to "Link blocked by a rule$ip",
            link("BlockedNotAlive") to "Link blocked: the peer is not alive$ip",
            link("BlockedContext") to "Link blocked by its context$ip",
            link("BlockedNoV2lan") to "Link blocked: no v2lan$ip",
            link("BlockedRuleContext") to "Link blocked by a rule context$ip",
            link("SOMETHING") to null,
            """{"SubType":"","Type":"GATEWAY_ERROR"}""" to "The gateway reported an error",
            """{"SubType":"SSL_ERROR","Type":"NETWORK"}""" to "Secure connection to the gateway failed",
            """{"SubType":"NETWORK_ERROR","Type":"NETWORK"}""" to "Network error",
            """{"SubType":"AVAILABLE","Type":"VERSION","version":"2.0"}""" to "A new version is available: 2.0",
            """{"SubType":"AVAILABLE","Type":"OTHER"}""" to null,
            """{"SubType":"EXPIRED","Type":"LOGIN_STATE"}""" to null,
            """{"Type":"CONNECTION"""" to null)
        for ((json, text) in cases) {
            // Cancelling first leaves only this case's notification in texts(). The JSON is the
            // assertion message, so a failing case names itself.
            Device.app.getSystemService(NotificationManager::class.java).cancelAll()
            service.uiNotification(json)
            assertEquals(json, listOfNotNull(text), texts())
        }
        // The EXPIRED login state posts nothing but is logged, and the unterminated body is logged
        // as a parse failure.
        assertTrue(Device.coreLog().contains("key expired"))
        assertTrue(Device.coreLog().contains("failed to parse ui notification: {\"Type\":\"CONNECTION\""))
    }

    @Test
    fun pushTokensAndMessagesReachTheCore() {
        start()
        val sent = Device.listen(Vpn.PUSH_INTENT)
        val push = Robolectric.buildService(AnandaPushService::class.java).create()
        push.get().onNewToken("tok1")
        Device.waitFor("the token") { Device.coreLog().contains("register push token=tok1") }
        // Each logged-in broadcast makes the service broadcast the push token it holds, so two
        // broadcasts give two PUSH_INTENT answers.
        repeat(2) { send(Intent(MainActivity.LOGGEDIN_SERVICE_INTENT)) }
        assertEquals(listOf("tok1", "tok1"), sent.map { it.getStringExtra(Vpn.PUSH_TOKEN) })
        // The message's fields are passed on to the core, which logs its topic and text.
        push.get().onMessageReceived(RemoteMessage(Bundle().apply { putString("msg", "hi"); putString("e814Topic", "gw") }))
        Device.waitFor("the push") { Device.coreLog().contains("push topic=gw message=hi") }
        push.destroy()
    }
}
