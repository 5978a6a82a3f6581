/*
 * Drives the app's sign-in from end to end under Robolectric. Each test sets up the device and a
 * Phone that has a browser, and most of them launch the sign-in server as its own process and open
 * MainActivity; the phone then carries out the activity and service starts the app asks for until
 * a condition holds. Results are read from the live activities and service that the phone holds,
 * from the app's core log, and from a SecureCredentialsManager. The server process is kept in a
 * field so that the @After method ends it even when a test fails. One test stops the server early
 * so that its tokens can't be renewed.
 */
package com.vmware.orchestrator.sdwanclient

import android.content.ComponentName
import android.content.Intent
import android.net.VpnService
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.auth0.android.Auth0
import com.auth0.android.authentication.AuthenticationAPIClient
import com.auth0.android.authentication.storage.SecureCredentialsManager
import com.auth0.android.authentication.storage.SharedPreferencesStorage
import com.auth0.android.provider.AuthenticationActivity
import device.AndroidKeyStoreProvider
import device.Phone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import signin.SignInServer

@RunWith(RobolectricTestRunner::class)
class SignInTest {
    private var server: Process? = null
    private lateinit var phone: Phone

    @Before
    fun setUp() {
        Device.setUp()
        // true registers a browser for http and https, so the app's sign-in page has something to
        // open.
        phone = Phone(true)
    }

    @After
    fun stopServer() {
        // waitFor blocks until the process has exited, so the next test's server can take the
        // port. A second call after the test's own stopServer returns at once.
        server?.destroy()
        server?.waitFor()
    }

    /**
     * A new manager is built on each call, so the check reads the storage as it is at that moment.
     */
    private fun credentials() = SecureCredentialsManager(Device.app, AuthenticationAPIClient(Auth0(Device.app)), SharedPreferencesStorage(Device.app))

    /**
     * The !! fails the test if the app has not started the service yet.
     */
    private fun service() = phone.service(AnandaVpnService::class.java)!!

    /**
     * Counts matches across the whole log so far. Tests expect 0, 1 or 2.
     */
    private fun logins() = Regex("login tun fd=").findAll(Device.coreLog()).count()

    /** Signs in from the launcher through the browser, until [done]: by default the signed-in screen. */
    private fun signIn(lifetimeSeconds: Long = 3600, done: () -> Boolean = { phone.find(LogOutActivity::class.java) != null }): LogOutActivity? {
        server = SignInServer.launch(Device.app.getString(R.string.com_auth0_client_id), "Jane Roe", "jane@example.com", lifetimeSeconds)
        phone.open(MainActivity::class.java, Intent(Intent.ACTION_MAIN))
        // Throws AssertionError after 30 s.
        phone.runUntil("the sign-in", done)
        // Null when a custom [done] was met before the signed-in screen opened.
        return phone.find(LogOutActivity::class.java)
    }

    /** Waits until the app opens the browser sign-in. */
    private fun waitForTheBrowser() = Device.waitFor("a browser sign-in") {
        // Only peeks, so the queued start is left in place.
        shadowOf(Device.app).peekNextStartedActivity()?.component?.className == AuthenticationActivity::class.java.name
    }

    @Test
    fun signsInThroughTheBrowserAndOpensTheSignedInScreen() {
        val screen = signIn()!!
        assertEquals("10.8.0.2", screen.findViewById<TextView>(R.id.ip_edit_text).text.toString())
        assertTrue(credentials().hasValidCredentials())
        assertEquals("Jane Roe", service().userName)
        assertTrue(service().refreshToken!!.isNotEmpty())
        // Exactly one login for one sign-in.
        assertEquals(1, logins())
        assertTrue(service().serviceHandler!!.hasMessages(5))
    }

    @Test
    fun storedCredentialsSignInWithoutTheBrowserUnlessTheKeyIsLost() {
        // signIn() runs only for its effect. MainActivity is still live under the signed-in
        // screen.
        val handler = Auth0Handler(signIn().let { phone.find(MainActivity::class.java)!! })
        handler.login(false)
        // Device.waitFor does not run the phone, so the started service stays queued for the next
        // line to read.
        Device.waitFor("the service start") { shadowOf(Device.app).peekNextStartedService() != null }
        assertEquals("Jane Roe", shadowOf(Device.app).nextStartedService.getStringExtra(AnandaVpnService.USER_NAME))
        // No activity start means the browser was never opened.
        assertNull(shadowOf(Device.app).peekNextStartedActivity())

        // install() empties the key map, so the keys behind the stored credentials are gone.
        AndroidKeyStoreProvider.install() // the device lost its keys: the stored credentials can't be read
        handler.login(false)
        waitForTheBrowser()
    }

    @Test
    fun storedCredentialsThatCantBeRenewedNeedABrowserSignIn() {
        // With a 1 s token lifetime, the test stops as soon as the service has a user name.
        signIn(1) { phone.service(AnandaVpnService::class.java)?.userName != null }
        stopServer()
        // 1100 ms is more than the 1 s lifetime, so the tokens have expired and the server is down
        // to renew them.
        Thread.sleep(1100)
        // Clears earlier starts so that only this login's browser start counts.
        shadowOf(Device.app).clearNextStartedActivities()
        Auth0Handler(phone.find(MainActivity::class.java)!!).login(false)
        waitForTheBrowser()
        assertNull(shadowOf(Device.app).peekNextStartedService())
    }

    @Test
    fun alwaysOnStartSignsInWithTheStoredCredentials() {
        signIn()
        // Cleared so that the assertion below proves the second login set it again.
        service().userName = null
        // Starts the service with the VpnService.SERVICE_INTERFACE action, as the system does for
        // an always-on VPN.
        Device.app.startService(Intent(VpnService.SERVICE_INTERFACE).setClass(Device.app, AnandaVpnService::class.java))
        // 2 = the sign-in's login plus this one.
        phone.runUntil("the second login") { logins() == 2 }
        assertEquals("Jane Roe", service().userName)
    }

    @Test
    fun alwaysOnStartWithNoCredentialsNeedsALogin() {
        Device.app.startService(Intent(VpnService.SERVICE_INTERFACE).setClass(Device.app, AnandaVpnService::class.java))
        phone.runUntil("the retry") { phone.service(AnandaVpnService::class.java)?.serviceHandler?.hasMessages(5) == true }
        // Without credentials nothing logs in; only the retry message is queued.
        assertEquals(0, logins())
    }

    @Test
    fun renewalRefreshesTheTokenAndQueuesTheNext() {
        signIn()
        service().sendSelfMessage(0)
        phone.runUntil("the refresh login") { Device.coreLog().contains("login refresh") }
        // Matches delays from 3500000 to 3599999, and two such lines are expected.
        assertTrue(Regex("sendSelfMessage, delay: 35[0-9]{5}").findAll(Device.coreLog()).count() == 2)

        // The sign-in server doesn't know this token, so its token endpoint answers 403
        // invalid_grant.
        service().refreshToken = "refused"
        service().sendSelfMessage(0)
        phone.runUntil("the refusal") { Device.coreLog().contains("failed to renew token") }
    }

    @Test
    fun aTokenLifetimeOf30sOrLessExpires() {
        // A 20 s lifetime is at or under 30 s. The test waits for the app's log line, spelled as
        // the app writes it.
        signIn(20) { Device.coreLog().contains("token expiration period shorter then 30") }
        assertEquals(0, logins())
    }

    @Test
    fun logoutClearsTheCredentialsThroughTheBrowserAndClosesTheApp() {
        shadowOf(signIn()!!).clickMenuItem(R.id.logout)
        phone.runUntil("the app to close") { phone.find(MainActivity::class.java) == null }
        assertTrue(Device.coreLog().contains("logout"))
        assertFalse(credentials().hasValidCredentials())
    }

    @Test
    fun aFailedBrowserLogoutKeepsTheCredentialsAndStillCloses() {
        val screen = signIn()!!
        // Removes the browser that Phone registered, so the logout page can't open.
        shadowOf(Device.app.packageManager).removeActivity(ComponentName("stand.in.browser", "stand.in.browser.Browser"))
        shadowOf(screen).clickMenuItem(R.id.logout)
        phone.runUntil("the app to close") { phone.find(MainActivity::class.java) == null }
        assertTrue(credentials().hasValidCredentials())
    }

    @Test
    fun quitClosesTheApp() {
        shadowOf(signIn()!!).clickMenuItem(R.id.quit)
        phone.runUntil("the app to close") { phone.find(MainActivity::class.java) == null }
        // Quitting adds no login.
        assertEquals(1, logins())
    }

    @Test
    fun loginRequiredOnTheSignedInScreenSignsInAgain() {
        val first = signIn()
        LocalBroadcastManager.getInstance(Device.app).sendBroadcast(Intent(LogOutActivity.LOGIN_REQUIRED_INTENT))
        // The signed-in screen must be a new instance, not the first one.
        phone.runUntil("a new sign-in") { logins() == 2 && phone.find(LogOutActivity::class.java).let { it != null && it != first } }
    }
}
