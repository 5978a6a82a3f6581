/*
 * Runs an Android VPN service that only starts its work after a chain of root checks passes, and
 * then connects the app's UI, native code and the system tunnel. Local broadcasts and start
 * intents are turned into Messages for ServiceHandler, which runs on a background HandlerThread
 * and calls the external native methods such as init, login, logout, getStats and registerPush.
 * Public methods such as createTunDevice, loginCompleted, uiNotification and onStats build the
 * tunnel, post notifications or broadcast results back to the UI. The login state is read and
 * written under synchronized(this), and isAppForeground under synchronized(broadCastReceiver),
 * because broadcasts, handler messages and these public methods can run on different threads.
 * Native init is queued only once the Firebase installation id task has finished, so the
 * fingerprint is already set or known to be missing when init runs.
 */
package com.vmware.orchestrator.sdwanclient

import android.annotation.SuppressLint
import android.app.KeyguardManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.admin.DevicePolicyManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Message
import android.os.ParcelFileDescriptor
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.auth0.android.Auth0
import com.auth0.android.authentication.AuthenticationAPIClient
import com.auth0.android.authentication.storage.SecureCredentialsManager
import com.auth0.android.authentication.storage.SharedPreferencesStorage
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.installations.FirebaseInstallations
import com.scottyab.rootbeer.Const
import com.scottyab.rootbeer.RootBeer
import com.scottyab.rootbeer.RootBeerNative
import com.scottyab.rootbeer.util.QLog
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStream
import java.nio.charset.Charset
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.SecureRandom
import java.security.spec.MGF1ParameterSpec
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap
import java.util.NoSuchElementException
import java.util.Scanner
import java.util.TimeZone
import java.util.Vector
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.crypto.Cipher
import javax.crypto.spec.OAEPParameterSpec
import javax.crypto.spec.PSource
import kotlin.system.exitProcess
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Can be started by the UI with a login token, by the system through the VpnService
 * SERVICE_INTERFACE action, or by any other start intent as a status query; onStartCommand tells
 * these three cases apart.
 */
class AnandaVpnService : VpnService() {
    /**
     * Property names must match the JSON keys exactly. With the default Json settings, any key
     * that is not declared here makes decoding throw, and uiNotification catches that.
     */
    @Serializable
    data class UiNotification(val SubType: String, val Type: String)

    /**
     * Decoding throws if IPV4 or name is absent; only SubType and IPV4 are used when the text is
     * built.
     */
    @Serializable
    data class LinkNotification(val SubType: String, val Type: String, val IPV4: String, val name: String)

    @Serializable
    data class VersionNotification(val SubType: String, val Type: String, val version: String)

    /**
     * onStats broadcasts SentAmount as upload and ReceivedAmount as download.
     */
    @Serializable
    data class Statistics(val ReceivedAmount: Long, val SentAmount: Long)

    @Serializable
    data class RouteDescriptor (val ipv4: String, val prefixLen: Int)

    /**
     * The state moves to LOGGINGIN in handleLoginMessage, LOGGEDIN in loginCompleted, LOGGINGOUT
     * in handleLogoutMessage and LOGGEDOUT in handleLogoutNotification; onStartCommand reports
     * only its name.
     */
    enum class State(private val value: Int) {
        SERVICE_IDLE(1),
        SERVICE_LOGGINGIN(2),
        SERVICE_LOGGEDIN(3),
        SERVICE_LOGGINGOUT(4),
        SERVICE_LOGGEDOUT(5);

        fun getValue(): Int {
            return value
        }
    }

    /**
     * Compared with the recurrenceType argument of allow(): DAYS allows any day and WEEKDAYS
     * checks the weekDays bit mask. Any other value with a recurrence rule ends in false.
     */
    enum class RecurrenceType(private val value: Int) {
        NONE(0),
        DAYS(1),
        WEEKDAYS(5);

        fun getValue(): Int {
            return value
        }
    }

    /**
     * Set by createTunDevice when establish() succeeds and closed by closeTunDevice.
     */
    private var localTunnel : ParcelFileDescriptor? = null
    /**
     * Null until onCreate passes the root check. The handle*Intent methods use ?. on it, so any
     * request that arrives before then is dropped without notice.
     */
    internal var serviceHandler : ServiceHandler? = null
    private var connectionManager: ConnectionManager? = null

    /**
     * These are the msg.what codes that ServiceHandler dispatches on; each command needs its own
     * distinct value.
     */
    private var initCommand: Int = 1
    internal var loginCommand: Int = 0
    private var logoutCommand: Int = 2
    private var pushCommand: Int = 3
    private var statsCommand: Int = 4
    private var refreshTokenSelfCommand: Int = 5

    /**
     * Stored by handleLoginIntent and read later by renewToken; if it is null, renewToken reports
     * a failure and does not contact the server.
     */
    internal var refreshToken: String? = null
    internal var userName: String? = null
    /**
     * Pre-incremented before each handlehandleErrorEvent call, so the first error is reported as
     * "1", the next as "2", and so on.
     */
    internal var errorId: Int = 0
    /**
     * The IPv4 address of the last tunnel that was established; it is sent to the UI in the login
     * and status broadcasts.
     */
    private var anandaIpAddress: String? = null
    /**
     * The Firebase installation id, filled in by onInstallationIdTask and returned by
     * getFingerPrint.
     */
    private var fingerPrint: String? = null
    /**
     * Written by handleAppStateIntent and read by handleLoginFailure, both while holding the
     * broadCastReceiver lock.
     */
    private var isAppForeground: Boolean = false

    /**
     * These strings must equal the Type or SubType values in the JSON that uiNotification
     * receives.
     */
    private var uiNotificationTypeLogin: String = "LOGIN_STATE"
    private var uiNotificationTypeConn: String = "CONNECTION"
    private var uiNotificationExpired: String = "EXPIRED"
    private var uiNotificationGwError: String = "GATEWAY_ERROR"
    private var uiNotificationNetError: String = "NETWORK"
    private var uiNotificationVersion: String = "VERSION"

    /**
     * Name of the SharedPreferences file and key under which getKey stores the storage key,
     * encrypted with RSA.
     */
    private var preferenceName: String = "COM_ANANDA_ANANDA_UI_SECURE_STORAGE"
    private var preferenceKey: String = "COM_ANANDA_ANANDA_UI_SECURE_STORAGE_KEY"
    private var versionName = "1.25.0"

    /**
     * Pre-incremented for each notification, so ids run 1, 2, 3 and no notification replaces an
     * earlier one.
     */
    private var notificationId: Int = 0
    private var notificationChannelId: String = "AnandaNotificationChannel"
    private var notificationName: String = "AnandaNotifications"
    private var notificationDescription: String = "AnandaLinkNotifications"

    private var state: State = State.SERVICE_IDLE
    /**
     * 30,000 ms. A renewal is scheduled this long before the token expires, and this is also the
     * retry delay while the device is offline.
     */
    internal var expirationDateCoefficient: Long = 1000L * 30

    /**
     * Registered in onCreate for the six local actions. The object itself also serves as the lock
     * for isAppForeground.
     */
    private val broadCastReceiver: BroadcastReceiver = object: BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            handleIntent(intent)
        }
    }

    /**
     * Runs on the HandlerThread created in onCreate, so native calls and token renewals stay off
     * the main thread. An if chain is used because the command codes are vars and cannot be when
     * branch constants.
     */
    inner class ServiceHandler(looper: Looper): Handler(looper) {
        override fun handleMessage(msg: Message) {
            if (msg.what == loginCommand) {
                handleLoginMessage(msg)
            } else if (msg.what == initCommand) {
                // The server address comes from a string resource.
                init(getString(R.string.server_address))
            } else if (msg.what == logoutCommand) {
                handleLogoutMessage()
            } else if (msg.what == pushCommand) {
                handlePushRegistrationMessage(msg)
            } else if (msg.what == statsCommand) {
                handleStatsCommand()
            } else if (msg.what == refreshTokenSelfCommand) {
                renewToken()
            }  else {
                log(CORE_LOG_LEVEL_ERROR, "handleMessage received unknown message: $msg")
            }
        }
    }

    private fun handleStatsCommand() {
        getStats()
    }

    /**
     * Used when the system starts the service with no login token. Stored Auth0 credentials are
     * checked with a minimum lifetime of 0, and AutoLoginCallback is handed the manager, this
     * service and the client.
     */
    private fun autoLogin() {
        val account = Auth0(getString(R.string.com_auth0_client_id), getString(R.string.com_auth0_domain),
            "cdn.us.auth0.com")
        var client = AuthenticationAPIClient(account)
        val manager = SecureCredentialsManager(applicationContext, client, SharedPreferencesStorage(applicationContext))

        if (!manager.hasValidCredentials(0)) {
            handleLoginFailure(getString(R.string.login_required))
        } else {
            manager.getCredentials(AutoLoginCallback(manager, this, client))
        }
    }

    /**
     * When offline, no prompt is shown and renewToken is scheduled in 30 s. When online, a
     * background app gets a notification and a foreground app gets the LOGIN_REQUIRED_INTENT
     * broadcast.
     */
    internal fun handleLoginFailure(message: String) {
        if (!isOnline()) {
            sendSelfMessage(expirationDateCoefficient)
        } else {
            // The field is copied into this local so that the lock is held only while reading it.
            var isAppForeground = false
            synchronized(broadCastReceiver) {
                isAppForeground = this.isAppForeground
            }

            if (!isAppForeground) {
                loginRequiredNotification(message)
            } else {
                val intent = Intent(LogOutActivity.LOGIN_REQUIRED_INTENT)
                LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent)
            }
        }
    }

    private fun handleGwErrorNotification() {
        val builder = NotificationCompat.Builder(this, notificationChannelId)
        builder.setSmallIcon(R.drawable.notification)
        builder.setContentTitle(getString(R.string.gateway_error_title))
        builder.setContentText(getString(R.string.gateway_error))
        builder.setPriority(NotificationCompat.PRIORITY_DEFAULT)
        with(NotificationManagerCompat.from(this)) {notify(++notificationId, builder.build()) }
    }

    /**
     * An unknown SubType leaves text null, but a notification with only the title is still posted.
     */
    private fun handleNetworkNotification(json: JsonElement) {
        val notification: UiNotification? = Json.decodeFromJsonElement<UiNotification>(json)
        var text: String? = null
        if (notification!=null) {
            val subType = notification.SubType

            if (subType == "SSL_ERROR") {
                text = getString(R.string.ssl_error)
            } else if (subType == "NETWORK_ERROR") {
                text = getString(R.string.network_error)
            }

            val builder = NotificationCompat.Builder(this, notificationChannelId)
            builder.setSmallIcon(R.drawable.notification)
            builder.setContentTitle(getString(R.string.network_notification_title))
            val bigText = NotificationCompat.BigTextStyle().bigText(text)
            builder.setStyle(bigText)
            builder.setContentText(text)
            builder.setPriority(NotificationCompat.PRIORITY_DEFAULT)
            with(NotificationManagerCompat.from(this)) { notify(++notificationId, builder.build()) }
        }
    }

    private fun handleLinkNotification(json: JsonElement) {
        val notification : LinkNotification? = Json.decodeFromJsonElement<LinkNotification>(json)

        if (notification != null) {
            var text: String? = null
            if (notification.SubType == "ESTABLISHED") {
                text = getString(R.string.link_established_notication)
            } else if (notification.SubType == "DISCONNECTED") {
                text = getString(R.string.link_disconnected_notication)
            } else if (notification.SubType == "FAILED") {
                text = getString(R.string.link_failed_notication)
            } else if (notification.SubType == "BLOCKED") {
                text = getString(R.string.link_blocked_notication)
            } else if (notification.SubType == "NOTACTIVE") {
                text = getString(R.string.link_remote_client_no_active_notication)
            } else if (notification.SubType == "BlockedRule") {
                text = getString(R.string.link_blocked_rule)
            } else if (notification.SubType == "BlockedNotAlive") {
                text = getString(R.string.link_blocked_not_alive)
            } else if (notification.SubType == "BlockedContext") {
                text = getString(R.string.link_blocked_context)
            } else if (notification.SubType == "BlockedNoV2lan") {
                text = getString(R.string.link_blocked_no_v2lan)
            } else if (notification.SubType == "BlockedRuleContext") {
                text = getString(R.string.link_blocked_rule_context)
            }

            if (text != null) {
                text = "$text.\n"
                text += getString(R.string.ip) + ": " + notification.IPV4

                val builder = NotificationCompat.Builder(this, notificationChannelId)
                builder.setSmallIcon(R.drawable.notification)
                builder.setContentTitle(getString(R.string.link_notification_title))
                val bigText = NotificationCompat.BigTextStyle().bigText(text)
                builder.setStyle(bigText)
                builder.setContentText(text)
                builder.setPriority(NotificationCompat.PRIORITY_DEFAULT)

                with(NotificationManagerCompat.from(this)) { notify(++notificationId, builder.build()) }
            }
        }
    }

    /**
     * The button opens the app's listing in the store app. The body text is set only for SubType
     * AVAILABLE, yet a notification is posted for any SubType.
     */
    @SuppressLint("UnspecifiedImmutableFlag")
    private fun handleVersionUpdateNotification(json: JsonElement) {
        val notification : VersionNotification? = Json.decodeFromJsonElement<VersionNotification>(json)
        var text: String? = null

        if (notification != null) {
            if (notification.SubType == "AVAILABLE") {
                text = getString(R.string.version_available) + notification.version
            }

            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse("https://play.google.com/store/apps/details?id=com.vmware.orchestrator.sdwanclient")
            intent.setPackage("com.android.vending")
            val pendingIntent = PendingIntent.getActivity(this, 0, intent, 0)

            val html = getString(R.string.update_version)
            val action = NotificationCompat.Action.Builder(null, html, pendingIntent)
            action.setShowsUserInterface(true)

            val builder = NotificationCompat.Builder(this, notificationChannelId)
            builder.setSmallIcon(R.drawable.notification)
            builder.setContentTitle(getString(R.string.version_update))
            val bigText = NotificationCompat.BigTextStyle().bigText(text)
            builder.setStyle(bigText)
            builder.setContentText(text)
            builder.setPriority(NotificationCompat.PRIORITY_DEFAULT)
            builder.addAction(action.build())
            with(NotificationManagerCompat.from(this)) {notify(++notificationId, builder.build()) }
        }
    }

    /**
     * The token is copied into a Bundle so that registerPush runs on the handler thread instead of
     * the broadcast thread.
     */
    private fun handlePushIntent(intent: Intent) {
        val msg = Message()
        msg.what = pushCommand
        val bundle = Bundle()
        bundle.putString(PUSH_TOKEN, intent.getStringExtra(PUSH_TOKEN))
        msg.data = bundle
        serviceHandler?.sendMessage(msg)
    }

    private fun handleStatsRequestIntent() {
        val msg = Message()
        msg.what = statsCommand
        serviceHandler?.sendMessage(msg)
    }

    private fun handleLogoutIntent() {
        val msg = Message()
        msg.what = logoutCommand
        serviceHandler?.sendMessage(msg)
    }

    /**
     * refreshToken and userName are stored on the caller's thread before the message is queued, so
     * a later renewToken can read them. EXPIRATION_DATE falls back to -1 when it is absent.
     */
    private fun handleLoginIntent(intent: Intent) {
        refreshToken = intent.getStringExtra(REFRESH_TOKEN)
        userName = intent.getStringExtra(USER_NAME)

        val msg = Message()
        msg.what = loginCommand
        val bundle = Bundle()
        bundle.putString(LOGIN_TOKEN, intent.getStringExtra(LOGIN_TOKEN))
        bundle.putString(USER_NAME, intent.getStringExtra(USER_NAME))
        bundle.putLong(EXPIRATION_DATE, intent.getLongExtra(EXPIRATION_DATE, -1))
        msg.data = bundle
        serviceHandler?.sendMessage(msg)
    }

    private fun handlePushRegistrationMessage(msg: Message) {
        val token = msg.data.getString(PUSH_TOKEN)
        registerPush(token)
    }

    /**
     * EXPIRATION_DATE is used as a delay in ms from now, not as a clock time. If it is 600,000, a
     * renewal is queued in 570,000 ms and login runs. If it is 20,000 or the default -1, the
     * result is not positive and renewToken runs at once.
     */
    private fun handleLoginMessage(msg: Message) {
        val expiration = msg.data.getLong(EXPIRATION_DATE)
        if ((expiration - expirationDateCoefficient) > 0) {
            // The lock keeps a login from starting once handleLogoutMessage has set LOGGINGOUT; in
            // that case an error event is raised instead.
            synchronized(this) {
                if (state != State.SERVICE_LOGGINGOUT) {
                    // The renewal is queued before login starts. A failed login later clears it in
                    // handleLogoutNotification.
                    sendSelfMessage(expiration - expirationDateCoefficient)
                    state = State.SERVICE_LOGGINGIN
                    login(msg.data.getString(LOGIN_TOKEN), msg.data.getString(USER_NAME), false)
                } else {
                    log(CORE_LOG_LEVEL_WARN, "trying to login while executing logout")
                    handlehandleErrorEvent((++errorId).toString(), "trying to login while executing logout")
                }
            }
        } else {
            renewToken()
        }
    }

    /**
     * Auth0(applicationContext) takes the client id and domain from the app's string resources.
     * The scope asks for offline_access, and the result goes to RenewTokenCallback.
     */
    private fun renewToken() {
        val account = Auth0(applicationContext)
        var client = AuthenticationAPIClient(account)
        val manager = SecureCredentialsManager(applicationContext, client, SharedPreferencesStorage(applicationContext))

        if (refreshToken != null) {
            client.renewAuth(refreshToken!!)
                .addParameter("scope", "openid offline_access email")
                .start(RenewTokenCallback(manager, this))
        } else {
            log(CORE_LOG_LEVEL_ERROR, getString(R.string.refresh_token_failure))
            handleLoginFailure(getString(R.string.refresh_token_failure))
        }
    }

    /**
     * The lock is held across the native logout call, so loginCompleted, handleLoginMessage and
     * the status reply wait until it returns and then see LOGGINGOUT.
     */
    private fun handleLogoutMessage() {
        synchronized(this) {
            state = State.SERVICE_LOGGINGOUT
            logout()
        }
    }

    /**
     * Runs directly on the broadcast thread, not on the handler thread.
     */
    private fun handlePushMessageIntent(intent: Intent) {
        handlePush(intent.getStringExtra(PUSH_TOPIC_DATA), intent.getStringExtra(PUSH_MSG_DATA))
    }

    /**
     * The stored flag changes only when the extra is present, so an intent without it leaves the
     * last value in place.
     */
    private fun handleAppStateIntent(intent: Intent) {
        if (intent.hasExtra(FOREGROUND_DATA)) {
            synchronized(broadCastReceiver) {
                isAppForeground = intent.getBooleanExtra(FOREGROUND_DATA, false)
            }
        }
    }

    /**
     * Only five actions are dispatched here; any other action, or a null intent, is ignored.
     */
    private fun handleIntent(intent:Intent?) {
        if (intent != null) {
            val action = intent.action
            if (action == LOGOUT_INTENT) {
                handleLogoutIntent()
            } else if (action == PUSH_INTENT) {
                handlePushIntent(intent)
            } else if (action == STATS_REQUEST_INTENT) {
                handleStatsRequestIntent()
            } else if (action == PUSH_MESSAGE_INTENT) {
                handlePushMessageIntent(intent)
            } else if (action == APP_FOREGROUND_INTENT) {
                handleAppStateIntent(intent)
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        // Root detection: the device counts as rooted unless every check below passes
        var isRooted = true
        val rootBeer = RootBeer(this)
        // Each stage runs only if every earlier stage found nothing; the first stage checks for
        // root management apps.
        if (!rootBeer.detectRootManagementApps()) {
            if (!rootBeer.detectPotentiallyDangerousApps() && !rootBeer.checkForBinary("su")) {
                // getprop prints lines such as "[ro.secure]: [0]", so a line that contains a key
                // and the bracketed value beside it marks the device.
                val buildProps = HashMap<String, String>()
                buildProps["ro.debuggable"] = "1"
                buildProps["ro.secure"] = "0"
                var result: Array<String>? = null
                var testProps = false
                var process: Process? = null
                try {
                    process = Runtime.getRuntime().exec("getprop")
                    val `in` = process.inputStream
                    // With the \A delimiter, Scanner returns the whole output as one token. Empty
                    // output throws NoSuchElementException, which leaves result null, and this
                    // stage then counts as passed.
                    result = `in`?.let { Scanner(it).useDelimiter("\\A").next().split("\n").dropLastWhile { it.isEmpty() }.toTypedArray() }
                } catch (e: IOException) {
                    e.printStackTrace()
                } catch (e: NoSuchElementException) {
                    e.printStackTrace()
                } finally {
                    process?.destroy()
                }
                if (result != null) {
                    for (line in result) {
                        for (key: String in buildProps.keys) {
                            val buildValue = "[" + buildProps[key] + "]"
                            if (line.contains(key) && line.contains(buildValue)) {
                                QLog.v("$key = $buildValue detected!")
                                testProps = true
                            }
                        }
                    }
                }
                // The mount stage runs only if no suspicious property was found.
                if (!testProps) {
                    var readLine: String? = null
                    var mounts: Array<String>? = null
                    try {
                        process = Runtime.getRuntime().exec("mount")
                        val `in` = process.inputStream
                        mounts = `in`?.let { Scanner(it).useDelimiter("\\A").next().split("\n").dropLastWhile { it.isEmpty() }.toTypedArray() }
                    } catch (e: IOException) {
                        e.printStackTrace()
                    } catch (e: NoSuchElementException) {
                        e.printStackTrace()
                    } finally {
                        process?.destroy()
                    }
                    var mountFoundWritable = false
                    if (mounts != null) {
                        for (line in mounts) {
                            // A mount line is split on single spaces; the second field is the
                            // mount point and the fourth field is the option list. Lines with
                            // fewer than 4 fields are skipped.
                            val args: Array<String> = line.split(" ".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                            if (args.size < 4) {
                                QLog.e("Error formatting mount line: $line")
                                continue
                            }
                            val mountPoint: String = args[1]
                            val mountOptions: String = args[3]
                            // A line such as "/dev/block/dm-0 /system ext4 rw,seclabel 0 0" marks
                            // the device when its mount point is in RootBeer's list and one of its
                            // options is rw.
                            for (pathToCheck: String? in Const.pathsThatShouldNotBeWritable) {
                                if (mountPoint.equals(pathToCheck, ignoreCase = true)) {
                                    for (option: String in mountOptions.split(",".toRegex()).toTypedArray()) {
                                        if (option.equals("rw", true)) {
                                            QLog.v("$pathToCheck path is mounted with rw permissions! $line")
                                            mountFoundWritable = true
                                            break
                                        }
                                    }
                                }
                            }
                        }
                    }
                    if (!mountFoundWritable) {
                        // A build tagged with test-keys counts as rooted, and the later stages are
                        // skipped.
                        val buildTags = Build.TAGS
                        if (!(buildTags != null && buildTags.contains("test-keys"))) {
                            var p: Process? = null
                            var suFound = false
                            try {
                                // Any output line from which su counts as found. Any Throwable,
                                // such as a missing which command, counts as not found.
                                p = Runtime.getRuntime().exec(arrayOf("which", "su"))
                                readLine = BufferedReader(InputStreamReader(p!!.inputStream)).readLine()
                                suFound = readLine != null
                            } catch (e: Throwable) {
                                suFound = false
                            } finally {
                                p?.destroy()
                            }
                            if (!suFound) {
                                var rootedFromNative = false
                                // If the native library failed to load, this check is skipped
                                // instead of counting as rooted.
                                if (!RootBeerNative().wasNativeLibraryLoaded()) {
                                    QLog.e("We could not load the native library to test for root")
                                } else {
                                    rootedFromNative = rootBeer.checkForRootNative()
                                }
                                if (!rootedFromNative && !rootBeer.checkForBinary("magisk")) {
                                    isRooted = false
                                }
                            }
                        }
                    }
                }
            }
        }
        // Only a device that passed every stage gets here. cacert.pem is copied from assets into
        // filesDir on every creation, replacing any earlier copy, in 8 KiB chunks until read
        // returns -1.
        if (!isRooted) {
            val cacertFile = filesDir.resolve("cacert.pem")
            val `in` = assets.open("cacert.pem")
            var out: OutputStream = FileOutputStream(cacertFile)
            var len: Int
            var buf = ByteArray(8192)
            while (`in`.read(buf).also({ len = it }) >= 0) {
                out.write(buf, 0, len)
            }
            `in`.close()
            out.close()

            // LOGIN_INTENT is part of the filter, and the other five actions are added to it.
            var intentFilter = IntentFilter(LOGIN_INTENT)
            intentFilter.addAction(LOGOUT_INTENT)
            intentFilter.addAction(PUSH_INTENT)
            intentFilter.addAction(STATS_REQUEST_INTENT)
            intentFilter.addAction(PUSH_MESSAGE_INTENT)
            intentFilter.addAction(APP_FOREGROUND_INTENT)
            LocalBroadcastManager.getInstance(applicationContext).registerReceiver(broadCastReceiver, intentFilter)

            // Every ServiceHandler message, and therefore every native command, runs on this
            // background thread.
            val handlerThread = HandlerThread("ServiceStartArguments", android.os.Process.THREAD_PRIORITY_BACKGROUND)
            handlerThread.start()
            serviceHandler = ServiceHandler(handlerThread.looper)

            // Network changes are forwarded to the native handleNetworkChange.
            connectionManager = ConnectionManager(applicationContext, object: ConnectionManager.ConnectionManagerCB() {
                override fun onConnectionChanged() {
                    handleNetworkChange()
                }
            })

            // The channel is created before any notification on this path uses
            // notificationChannelId.
            createNotificationChannel()

            // Native init is not sent here. onInstallationIdTask queues it when the id task
            // finishes, whether or not the task succeeded.
            FirebaseInstallations.getInstance().id
                .addOnCompleteListener(OnCompleteListener { task -> onInstallationIdTask(task) })
        } else {
            val builder = NotificationCompat.Builder(this, notificationChannelId)
            builder.setSmallIcon(android.R.drawable.stat_sys_warning)
            builder.setContentTitle(getString(R.string.app_name))
            val bigText = NotificationCompat.BigTextStyle().bigText(getString(R.string.rooted_device_error))
            builder.setStyle(bigText)
            builder.setContentText(getString(R.string.rooted_device_error))
            builder.setPriority(NotificationCompat.PRIORITY_DEFAULT)
            with(NotificationManagerCompat.from(this)) {notify(++notificationId, builder.build()) }
            // exitProcess ends the whole app process with status -1 right after the warning
            // notification is posted.
            exitProcess(-1)
        }
    }
    /**
     * Channels exist only from Android O; on older versions the channel id is ignored. Creating a
     * channel with an id that already exists does not add a second channel.
     */
    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            val channel = NotificationChannel(notificationChannelId, notificationName, importance)
            channel.description = notificationDescription
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }
    }

    /**
     * START_NOT_STICKY means the system does not restart the service by itself after killing it.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        if ((intent != null) && intent.hasExtra(LOGIN_TOKEN)) {
            handleLoginIntent(intent)
        } else if ((intent != null) && (intent.action == SERVICE_INTERFACE)) {
            autoLogin()
        } else {
            // Every other start is answered with a status broadcast. State and address are read
            // under the lock so they match each other.
            val serviceStartIntent = Intent(MainActivity.SERVICE_STARTED_INTENT)
            synchronized(this) {
                serviceStartIntent.putExtra(MainActivity.SERVICE_STATE, state.name)
                serviceStartIntent.putExtra(MainActivity.ANANDA_IP_ADDRESS_DATA, anandaIpAddress)
                serviceStartIntent.putExtra(MainActivity.CORE_VERSION_DATA, getVersion())
                serviceStartIntent.putExtra(MainActivity.APP_VERSION_DATA, versionName)
            }
            LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(serviceStartIntent)
        }
        return START_NOT_STICKY
    }

    /**
     * quitSafely still delivers messages that are already due but drops delayed ones, such as a
     * pending token renewal.
     */
    override fun onDestroy() {
        super.onDestroy()
        LocalBroadcastManager.getInstance(applicationContext).unregisterReceiver(broadCastReceiver)
        serviceHandler?.looper?.quitSafely()
    }

    /**
     * The full stack trace goes to the native log and is also raised as an error event with a new
     * id.
     */
    internal fun handleException(function: String, exception: Exception) {
        val errorString = "$function, error: " + Log.getStackTraceString(exception)
        log(CORE_LOG_LEVEL_ERROR, errorString)
        handlehandleErrorEvent((++errorId).toString(), errorString)
    }

    private fun handleKeyExpired() {
        log(CORE_LOG_LEVEL_ERROR, "error!!! key expired")
        handlehandleErrorEvent((++errorId).toString(), "key expired")
    }

    /**
     * At most one renewal stays queued: any earlier one is removed first. For example, an offline
     * retry in 30,000 ms replaces a renewal that was queued for 570,000 ms.
     */
    internal fun sendSelfMessage(delay: Long) {
        if ( serviceHandler!= null && serviceHandler!!.hasMessages(refreshTokenSelfCommand)) {
            log(CORE_LOG_LEVEL_INFO, "found self messages in the queue")
            serviceHandler?.removeMessages(refreshTokenSelfCommand)
        }
        log(CORE_LOG_LEVEL_INFO, "sendSelfMessage, delay: $delay")
        var msg = Message()
        msg.what = refreshTokenSelfCommand
        serviceHandler?.sendMessageDelayed(msg, delay)
    }

    /**
     * Returns a 32-byte random key as an ISO-8859-1 string; that charset maps each byte 0 to 255
     * to one char, so the bytes survive the trip through String. The first call creates an RSA
     * pair and saves the encrypted key; later calls decrypt the saved copy.
     */
    fun getKey(): String {
        try {
            val cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding")
            val ks = KeyStore.getInstance("AndroidKeyStore")
            ks.load(null)

            // Whether the alias exists decides between creating and reading the key, so the key
            // pair and the saved preference must always be kept or removed together.
            if (!ks.containsAlias("ANANDA_STORAGE_KEYSTORE_KEY")) {
                val generator = KeyPairGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore")

                generator.initialize(KeyGenParameterSpec.Builder(
                    "ANANDA_STORAGE_KEYSTORE_KEY",
                    KeyProperties.PURPOSE_ENCRYPT or
                            KeyProperties.PURPOSE_DECRYPT)
                        .setDigests(KeyProperties.DIGEST_SHA256,
                            KeyProperties.DIGEST_SHA512)
                        .setEncryptionPaddings(
                            KeyProperties.ENCRYPTION_PADDING_RSA_OAEP)
                        .setUserAuthenticationRequired(false)
                        .build())

                // The private key stays inside AndroidKeyStore under the alias; only the public
                // key is used here.
                val pair = generator.generateKeyPair()
                val randomKey = generateRandomKey()

                // The same OAEP parameters, with SHA-256 as the main digest and SHA-1 for MGF1,
                // are used in both branches, so what is stored can be decrypted again.
                val oaepParams = OAEPParameterSpec("SHA-256",
                    "MGF1", MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT)
                cipher.init(Cipher.ENCRYPT_MODE, pair.public, oaepParams)
                val encryptedKey = cipher.doFinal(randomKey)
                val editor = getSharedPreferences(preferenceName, MODE_PRIVATE).edit()
                editor.putString(preferenceKey, String(encryptedKey, Charset.forName("ISO-8859-1")))
                // commit() writes synchronously, so the encrypted key is on disk before the plain
                // key is returned.
                editor.commit()

                return String(randomKey, Charset.forName("ISO-8859-1"))

            } else {
                val key = ks.getKey("ANANDA_STORAGE_KEYSTORE_KEY", null)
                val oaepParams = OAEPParameterSpec("SHA-256", "MGF1",
                    MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT)
                cipher.init(Cipher.DECRYPT_MODE, key as PrivateKey, oaepParams)

                val prefs = getSharedPreferences(preferenceName, Context.MODE_PRIVATE)
                val encryptedKeyString = prefs.getString(preferenceKey, "")
                val encryptedKey = encryptedKeyString?.toByteArray(Charset.forName("ISO-8859-1"))

                val decryptedKey = cipher.doFinal(encryptedKey)
                return String(decryptedKey, Charset.forName("ISO-8859-1"))
            }

        } catch (e: Exception) {
            handleException("ANANDA_MDSTORAGE_KEYSTORE_KEY AndroidKeyStore", e)
        }
        // An empty string is returned when the key store could not provide the storage key.
        return ""
    }

    private fun generateRandomKey(size: Int = 32): ByteArray {
        var random = SecureRandom()
        var key = ByteArray(size)
        random.nextBytes(key)
        return key
    }

    /**
     * With a null admin, this returns the strictest screen lock timeout set by any active device
     * admin, in ms, or 0 when no admin sets one.
     */
    val screenLockTime: Long
        get() {
            var devicePolicyManager = getSystemService(DEVICE_POLICY_SERVICE) as DevicePolicyManager
            return devicePolicyManager.getMaximumTimeToLock(null)
        }

    /**
     * Returns true only if the current time of day lies strictly between the start and end times
     * and any recurrence rule also allows it. Any parse failure or exception returns false. Times
     * use an RFC 822 offset, as in yyyy-MM-dd'T'HH:mm:ss+0000.
     */
    @SuppressLint("SimpleDateFormat")
    fun allow(curTime: String, startTz: String, startDateTime: String, endTz: String, endDateTime: String,
              hasRecurrenceRule: Boolean, recurrenceEnd: String, recurrenceWeeks: Int,
              recurrenceType: Int, weekDays: Int): Boolean {

        try {
            val startTimeZone = TimeZone.getTimeZone(startTz)
            val dateFormatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ")
            dateFormatter.timeZone = startTimeZone

            val current = dateFormatter.parse(curTime)
            val allowStart = dateFormatter.parse(startDateTime)
            // The end time is parsed in its own time zone, while the current and start times use
            // the start zone.
            dateFormatter.timeZone = TimeZone.getTimeZone(endTz)
            val allowEnd = dateFormatter.parse(endDateTime)

            if (current == null || allowStart == null || allowEnd == null) {
                return false;
            }

            // This handles a window that crosses midnight, such as 22:00 to 02:00. Every time is
            // shifted forward by 24 minus the start hour, here 2, so the window becomes 00:00 to
            // 04:00. A current time of 23:30 becomes 01:30 and falls inside. An hour that lands
            // exactly on 24 is folded back to 0. The current time is shifted in a copy, so the
            // recurrence rules below still see its own day.
            val currentTime = Date(current.time)
            if (toTime(allowStart)!!.after(toTime(allowEnd))) {
                val addHours = 24 - allowStart.hours
                allowStart.hours = 0
                allowEnd.hours += addHours
                if (allowEnd.hours == 24) {
                    allowEnd.hours = 0
                }
                currentTime.hours += addHours
                if (currentTime.hours == 24) {
                    currentTime.hours = 0
                }
            }

            // Both comparisons are strict, so a current time exactly equal to the start or the end
            // is not allowed.
            if (toTime(currentTime)!!.after(toTime(allowStart)) && toTime(currentTime)!!.before(toTime(allowEnd))) {
                if (!hasRecurrenceRule) {
                    return true
                } else {
                    dateFormatter.timeZone = startTimeZone
                    // The recurrence end is parsed in the start zone. Once the current moment is
                    // past it, the window is closed.
                    if (recurrenceEnd.isNotEmpty() && current.after(dateFormatter.parse(recurrenceEnd))) {
                        return false
                    } else if (recurrenceWeeks > 0 && (current.time - allowStart.time)/(1000 * 60 * 60 * 24) > (recurrenceWeeks * 7)) {
                        return false
                    } else if (recurrenceType == RecurrenceType.WEEKDAYS.getValue()) {
                        // Date.day gives 0 for Sunday through 6 for Saturday, so bit n of weekDays
                        // allows that day. For example 62, binary 0111110, allows Monday through
                        // Friday.
                        return (weekDays shr current.day and 1) == 1
                    } else if (recurrenceType == RecurrenceType.DAYS.getValue()) {
                        return true
                    }
                }
            }
        } catch (e: Exception) {
            handleException("exception in allow() function", e)
        }
        return false
    }

    /**
     * Each time is copied onto one fixed calendar day, so after() and before() compare only hours,
     * minutes and seconds; milliseconds are 0, so equal times compare equal.
     */
    private fun toTime(date: Date): Date? {
        val time = Date(0)
        time.month = 1
        time.year = 100
        time.hours = date.hours
        time.minutes = date.minutes
        time.seconds = date.seconds
        return time
    }

    /**
     * The init message is queued in both outcomes. On failure, fingerPrint stays null and
     * getFingerPrint returns an empty string.
     */
    private fun onInstallationIdTask(task: Task<String>) {
        if (task.isSuccessful) {
            fingerPrint = task.getResult()
        } else {
            log(CORE_LOG_LEVEL_ERROR, "failed to get firebase installation id")
        }

        val msg = Message()
        msg.what = initCommand
        serviceHandler?.sendMessage(msg)
    }

    @Throws(IOException::class)
    fun closeTunDevice() {
        if (localTunnel != null) {
            localTunnel!!.close()
    }
    }

    /**
     * Returns the tunnel's file descriptor, or -1 after reporting an error. When isStaticRoutes is
     * true, dnsAddressV4 must not be null: it becomes the DNS server and gets a /32 route. routeV4
     * is a JSON array of RouteDescriptor.
     */
    fun createTunDevice(
        addressV4: String, prefixLengthV4: Int, mtu: Int, addressV6: String, prefixLengthV6: Int,
        routeV4 : String?, isStaticRoutes: Boolean, dnsAddressV4: String?
    ): Int {
        val builder = Builder()

        try {
            builder.addAddress(addressV4, prefixLengthV4).addAddress(addressV6, prefixLengthV6).setMtu(mtu)
            if (isStaticRoutes) {
                builder.addDnsServer(dnsAddressV4!!).addRoute(dnsAddressV4, 32)
            }
            if (!routeV4.isNullOrEmpty()) {
                val routes: List<RouteDescriptor>? = Json.decodeFromString(ListSerializer(RouteDescriptor.serializer()), routeV4)
                if (routes != null && routes.isNotEmpty()) {
                    for (route in routes) {
                        log(CORE_LOG_LEVEL_ERROR, "route is: " + route + ".ipv4 :: " + route + ".prefixLen")
                        builder.addRoute(route.ipv4, route.prefixLen)
                    }
                }
            }

            // establish() returns null when the VPN has not been prepared or permission was
            // revoked; that case takes the error branch.
            localTunnel = builder.establish()
            if (localTunnel != null) {
                anandaIpAddress = addressV4
                return localTunnel!!.fd
            } else {
                log(CORE_LOG_LEVEL_ERROR, "failed to create tun device")
                handlehandleErrorEvent((++errorId).toString(), "failed to create tun device")
            }
        } catch (exception: Exception) {
            handleException("failed to create tun device", exception)
        }
        return -1
    }

    /**
     * isKeyguardSecure is true when a PIN, pattern or password is set, or when the SIM is locked.
     */
    fun hasLockPassword(): Boolean {
        val keyguardManager = getSystemService(KEYGUARD_SERVICE) as KeyguardManager
        return keyguardManager.isKeyguardSecure

    }

    /**
     * Copies the connection's DNS servers into the caller's array and returns how many were
     * copied. The array must hold at least that many entries, and this needs onCreate to have set
     * up connectionManager.
     */
    fun getDnsServer(dnsServers: Array<String>): Int {
        var index = 0
        val connectionDnsServers: Vector<String>? = connectionManager?.dnsServers

        for (address in connectionDnsServers!!) {
            dnsServers[index] = address
            ++index
        }
        return index
    }

    /**
     * Returns the default zone id, such as "America/New_York", which depends on the device
     * settings.
     */
    fun getTimezone(): String {
        return TimeZone.getDefault().id

    }

    fun getFilesDirectoryPath(): String {
        return filesDir.absolutePath

    }

    fun getFingerPrint(): String {
        return if (fingerPrint != null) {
            fingerPrint!!
        } else ""
    }

    /**
     * Puts every file in dirName whose name starts with "ananda" into zipFileName in that same
     * folder, as flat entries, through a 1 KiB buffer. Returns the zip path, or an empty string
     * after reporting an exception.
     */
    fun zip(zipFileName: String, dirName: String): String {
        try {
            val BUFFER = 1024
            val data = ByteArray(BUFFER)
            val dir = File(dirName)
            val zipFilePath: String = dir.resolve(zipFileName).path
            var dest: OutputStream = FileOutputStream(dir.resolve(zipFileName))
            var out: ZipOutputStream = ZipOutputStream(BufferedOutputStream(dest))

            val files: Array<String>? = dir.list()
            if (files != null) {
                for (filename in files){
                    if (filename.startsWith("ananda")) {
                        val fi: InputStream = FileInputStream(dir.resolve(filename))
                        var origin: InputStream = BufferedInputStream(fi, BUFFER)

                        val entry = ZipEntry(filename)
                        out.putNextEntry(entry)
                        var count = 0
                        while (origin.read(data, 0, BUFFER).also({ count = it }) != -1) {
                            out.write(data, 0, count)
                        }
                        origin.close()
                    }
                }
            }
            out.close()

            return zipFilePath
        } catch (exception: Exception) {
            handleException("failed to create zip", exception)
        }

        return ""
    }

    /**
     * Needs connectionManager, which exists only after onCreate passed the root check.
     */
    private fun isOnline(): Boolean {
        return connectionManager!!.isOnline
    }

    /**
     * A failure raises an error event and then runs the logged-out path. A success moves to
     * LOGGEDIN only from LOGGINGIN, LOGGEDOUT or IDLE. During LOGGINGOUT, or when already
     * LOGGEDIN, nothing happens and no broadcast is sent.
     */
    fun loginCompleted(status: Boolean, reason: String) {
        if (!status) {
            log(CORE_LOG_LEVEL_ERROR, "login failed: $reason")
            handlehandleErrorEvent((++errorId).toString(), "login failed: $reason")
            handleLogoutNotification()
        } else {
            synchronized(this) {
                if (state == State.SERVICE_LOGGINGIN ||
                        state == State.SERVICE_LOGGEDOUT ||
                        state == State.SERVICE_IDLE) {
                    state = State.SERVICE_LOGGEDIN

                    val intent = Intent(MainActivity.LOGGEDIN_SERVICE_INTENT)
                    intent.putExtra(MainActivity.ANANDA_IP_ADDRESS_DATA, anandaIpAddress)
                    intent.putExtra(MainActivity.CORE_VERSION_DATA, getVersion())
                    intent.putExtra(MainActivity.APP_VERSION_DATA, versionName)
                    LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent)
                }
            }
        }
    }

    /**
     * Under the lock it marks the state as logged out, cancels any queued renewal so it cannot log
     * back in, and broadcasts the Auth0 logout.
     */
    private fun handleLogoutNotification() {
        synchronized(this) {
            state = State.SERVICE_LOGGEDOUT
            serviceHandler?.removeMessages(refreshTokenSelfCommand)

            logoutAuth0()
        }
    }

    /**
     * The broadcast carries only the action and no extras.
     */
    private fun logoutAuth0() {
        val intent = Intent()
        intent.action = MainActivity.LOGOUT_AUTH0_INTENT
        LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent)
    }

    /**
     * Tapping the notification opens MainActivity in a fresh task with LOGIN_REQUIRED_DATA set to
     * true, and auto cancel removes the notification.
     */
    @SuppressLint("UnspecifiedImmutableFlag")
    private fun loginRequiredNotification(message: String) {
        val mainIntent = Intent(this, MainActivity::class.java)
        mainIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        mainIntent.putExtra(MainActivity.LOGIN_REQUIRED_DATA, true)
        val mainIntentPendingIntent = PendingIntent.getActivity(this, 0, mainIntent,0)


        val builder = NotificationCompat.Builder(this, notificationChannelId)
        builder.setSmallIcon(R.drawable.notification)
        builder.setContentTitle(getString(R.string.login_required))
        builder.setContentText(message)
        builder.setPriority(NotificationCompat.PRIORITY_DEFAULT)
        builder.setContentIntent(mainIntentPendingIntent)
        builder.setAutoCancel(true)

        with(NotificationManagerCompat.from(this)) {notify(++notificationId, builder.build()) }
    }

    /**
     * Parses the JSON and routes it on Type. Under LOGIN_STATE only SubType EXPIRED is acted on,
     * and unknown or missing Types are ignored. JSON that is not an object, or that fails to
     * decode, is reported through handleException.
     */
    fun uiNotification(notification: String) {
        try {
            val message: JsonElement = Json.decodeFromString<JsonElement>(notification)

            if (message.jsonObject.containsKey("Type")) {
                val typeVal = message.jsonObject["Type"]?.jsonPrimitive?.content

                if (typeVal == uiNotificationTypeLogin) {
                    val subTypeVal = message.jsonObject["SubType"]?.jsonPrimitive?.content
                    if (subTypeVal == uiNotificationExpired) {
                        handleKeyExpired()
                    }
                } else if (typeVal == uiNotificationTypeConn) {
                    handleLinkNotification(message)
                } else if (typeVal == uiNotificationGwError) {
                    handleGwErrorNotification()
                } else if (typeVal == uiNotificationNetError) {
                    handleNetworkNotification(message)
                } else if (typeVal == uiNotificationVersion) {
                    handleVersionUpdateNotification(message)
                }
            }
        } catch (exception: Exception) {
            handleException("failed to parse ui notification: $notification", exception)
        }
    }

    /**
     * If status is false, the call does nothing. With {"ReceivedAmount":500,"SentAmount":200}, the
     * broadcast carries upload 200 and download 500.
     */
    fun onStats(status: Boolean, jsonStats: String) {
        if (status) {
            try {
                val stats: Statistics? = Json.decodeFromString<Statistics>(jsonStats)

                if (stats != null) {
                    val statsIntent = Intent(STATS_INTENT)
                    statsIntent.putExtra(STATS_UPLOAD_DATA, stats.SentAmount)
                    statsIntent.putExtra(STATS_DOWNLOAD_DATA, stats.ReceivedAmount)
                    LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(statsIntent)
                }
            } catch (exception: Exception) {
                handleException("failed to parse statistics: $jsonStats", exception)
            }

       }
    }

    /**
     * A failed logout leaves the state as LOGGINGOUT; only a success moves it to LOGGEDOUT.
     */
    fun logoutCompleted(status: Boolean) {
       if (status) {
           handleLogoutNotification()
       }
    }

    /**
     * These external methods are bound through JNI to the native libraries loaded in the companion
     * init.
     */
    private external fun getStats()
    private external fun handlePush(topic: String?, message: String?)
    external fun login(key: String?, userName: String?, isRefresh: Boolean)
    private external fun registerPush(token: String?)
    private external fun handleNetworkChange()
    external fun handlehandleErrorEvent(errorId: String, errorString: String)
    private external fun init(address: String?)
    private external fun logout()
    private external fun getVersion(): String
    external fun log(level: Int, log: String?)

    /**
     * The action strings and extra keys are shared with the activities and receivers that talk to
     * this service. They are declared var but are used as constants.
     */
    companion object {
        var LOGIN_INTENT: String = "com.vmware.orchestrator.sdwanclient.LOGIN_COMMAND"
        var LOGOUT_INTENT: String = "com.vmware.orchestrator.sdwanclient.LOGOUT_COMMAND"

        var PUSH_INTENT: String = "com.vmware.orchestrator.sdwanclient.PUSH_COMMAND"
        var PUSH_MESSAGE_INTENT: String = "com.vmware.orchestrator.sdwanclient.PUSH_MESSAGE_INTENT"
        var LOGIN_TOKEN: String = "LOGIN_TOKEN"
        var USER_NAME: String = "USER_NAME"
        var EXPIRATION_DATE: String = "EXPIRATION_DATE"
        var REFRESH_TOKEN: String = "REFRESH_TOKEN"
        var PUSH_TOKEN: String = "PUSH_TOKEN"
        var PUSH_MSG_DATA: String = "PUSH_MSG_DATA"
        var PUSH_TOPIC_DATA: String = "PUSH_TOPIC_DATA"

        var STATS_REQUEST_INTENT: String = "com.vmware.orchestrator.sdwanclient.STATS_REQUEST_INTENT"
        var STATS_INTENT: String = "com.vmware.orchestrator.sdwanclient.STATS_INTENT"
        var STATS_UPLOAD_DATA: String = "STATS_UPLOAD_DATA"
        var STATS_DOWNLOAD_DATA: String = "STATS_DOWNLOAD_DATA"

        var APP_FOREGROUND_INTENT: String = "APP_FOREGROUND_INTENT"
        var FOREGROUND_DATA: String = "FOREGROUND_DATA"

        // Level values passed to the native log method.
        var CORE_LOG_LEVEL_INFO: Int = 2
        var CORE_LOG_LEVEL_WARN: Int = 3
        var CORE_LOG_LEVEL_ERROR: Int = 4

        // Runs when the class is first initialized, before any external method can be called. If a
        // library fails to load, an UnsatisfiedLinkError is thrown and the service cannot be
        // created.
        init {
            System.loadLibrary("udns")
            System.loadLibrary("crypto.so.1.1")
            System.loadLibrary("ssl.so.1.1")
            System.loadLibrary("controllerAPI")
        }
    }
}
