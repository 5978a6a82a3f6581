/*
 * Obtains VPN consent, starts AnandaVpnService, then reacts to the service's local broadcasts. A
 * started answer in the logged-in state, or a logged-in broadcast, opens LogOutActivity with the
 * tunnel address and versions. Any other started answer leads to Auth0Handler.login. The result
 * LogOutActivity returns becomes a logout broadcast to the service, a finish or a forced login.
 * The receiver lives from onCreate to onDestroy, and auth0Handler is built before it is registered
 * because two of its branches call the handler.
 */
package com.vmware.orchestrator.sdwanclient

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.VpnService
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager

/**
 * The launcher: asks for VPN consent, starts the service, then either shows the signed-in screen
 * or signs in through Auth0Handler.
 */
class MainActivity : AppCompatActivity() {

    private lateinit var auth0Handler: Auth0Handler
    private val vpnRequestCode = 1
    private val logOutRequestCode = 2

    private val broadCastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                SERVICE_STARTED_INTENT -> handleServiceStarted(intent)
                LOGGEDIN_SERVICE_INTENT -> openLogOutActivity(intent)
                // The service sends this after a logout, or after a login the core refuses.
                LOGOUT_AUTH0_INTENT -> auth0Handler.logout()
                LOGGEDOUT_AUTH0_INTENT -> finish()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        auth0Handler = Auth0Handler(this)
        // Only these four actions reach onReceive, so a new action must be added both here and to
        // the when above.
        val intentFilter = IntentFilter(SERVICE_STARTED_INTENT).apply {
            addAction(LOGGEDIN_SERVICE_INTENT)
            addAction(LOGOUT_AUTH0_INTENT)
            addAction(LOGGEDOUT_AUTH0_INTENT)
        }
        LocalBroadcastManager.getInstance(applicationContext).registerReceiver(broadCastReceiver, intentFilter)

        // prepare returns null when consent was already granted; onActivityResult is then called
        // directly with RESULT_OK, so both cases take the one path that starts the service.
        val consentIntent = VpnService.prepare(this)
        if (consentIntent != null) {
            startActivityForResult(consentIntent, vpnRequestCode)
        } else {
            onActivityResult(vpnRequestCode, RESULT_OK, null)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        LocalBroadcastManager.getInstance(applicationContext).unregisterReceiver(broadCastReceiver)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == vpnRequestCode) {
            // Without VPN consent the app can do nothing.
            if (resultCode == RESULT_OK) {
                // The service answers a start with SERVICE_STARTED_INTENT carrying its state,
                // which handleServiceStarted reads.
                startService(Intent(this, AnandaVpnService::class.java))
            } else {
                finish()
            }
        } else if (requestCode == logOutRequestCode && data != null) {
            // LogOutActivity passes its exit code in the result intent's flags.
            when (data.flags) {
                LogOutActivity.LOGOUT_EXIT_CODE -> LocalBroadcastManager.getInstance(applicationContext)
                    .sendBroadcast(Intent(AnandaVpnService.LOGOUT_INTENT))
                LogOutActivity.QUIT_EXIT_CODE -> finish()
                LogOutActivity.LOGIN_EXIT_CODE -> auth0Handler.login(true)
            }
        }
    }

    private fun handleServiceStarted(intent: Intent) {
        // The state travels as the enum constant's name. A missing extra gives null and falls to
        // the login branch.
        if (intent.getStringExtra(SERVICE_STATE) == AnandaVpnService.State.SERVICE_LOGGEDIN.name) {
            openLogOutActivity(intent)
        } else {
            // getIntent() is this activity's launch intent, not the broadcast. It carries
            // LOGIN_REQUIRED_DATA as true when the service's login-required notification opened
            // the activity, and the default is false.
            auth0Handler.login(getIntent().getBooleanExtra(LOGIN_REQUIRED_DATA, false))
        }
    }

    private fun openLogOutActivity(intent: Intent) {
        val logOutIntent = Intent(this, LogOutActivity::class.java)
        // Copies the address and both versions from whichever broadcast led here. An extra that
        // broadcast lacks is passed on as null.
        logOutIntent.putExtra(ANANDA_IP_ADDRESS_DATA, intent.getStringExtra(ANANDA_IP_ADDRESS_DATA))
        logOutIntent.putExtra(CORE_VERSION_DATA, intent.getStringExtra(CORE_VERSION_DATA))
        logOutIntent.putExtra(APP_VERSION_DATA, intent.getStringExtra(APP_VERSION_DATA))
        startActivityForResult(logOutIntent, logOutRequestCode)
    }

    /**
     * Action names and extra keys shared with AnandaVpnService and LogOutActivity; sender and
     * receiver must use the same strings.
     */
    companion object {
        var LOGGEDIN_SERVICE_INTENT = "com.vmware.orchestrator.sdwanclient.LOGGEDIN_SERVICE_INTENT"
        var LOGGEDOUT_AUTH0_INTENT = "com.vmware.orchestrator.sdwanclient.LOGGEDOUT_AUTH0_INTENT"
        var LOGOUT_AUTH0_INTENT = "com.vmware.orchestrator.sdwanclient.LOGOUT_AUTH0_INTENT"
        var SERVICE_STARTED_INTENT = "com.vmware.orchestrator.sdwanclient.SERVICE_STARTED_INTENT"
        var SERVICE_STATE = "SERVICE_STATE"
        var ANANDA_IP_ADDRESS_DATA = "ANANDA_IP_ADDRESS_DATA"
        var CORE_VERSION_DATA = "CORE_VERSION_DATA"
        var APP_VERSION_DATA = "APP_VERSION_DATA"
        var LOGIN_REQUIRED_DATA = "LOGIN_REQUIRED_DATA"
    }
}
