package com.vmware.orchestrator.sdwanclient

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.firebase.FirebaseApp
import device.AndroidKeyStoreProvider
import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Test helpers on the stand-in device (README). */
object Device {
    val app: Application get() = RuntimeEnvironment.getApplication()

    /**
     * A new device for each test: the key store emptied, no local broadcast receivers left from an
     * earlier test, and Firebase started as the manifest's FirebaseInitProvider does on a phone.
     */
    fun setUp() {
        AndroidKeyStoreProvider.install()
        // mInstance is LocalBroadcastManager's private static singleton. Clearing it makes
        // getInstance build a fresh one, which drops receivers from earlier tests.
        LocalBroadcastManager::class.java.getDeclaredField("mInstance").apply { isAccessible = true }.set(null, null)
        FirebaseApp.clearInstancesForTest()
        // setUp fails at once if Firebase could not start.
        checkNotNull(FirebaseApp.initializeApp(app))
    }

    /** Runs the main looper until [done] holds; the service's handler thread runs on its own. */
    fun waitFor(what: String, done: () -> Boolean) {
        // The 20 s limit covers the core's own thread. Polling sleeps 20 ms between idles.
        val end = System.currentTimeMillis() + 20000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(20)
        }
        fail("timed out waiting for $what")
    }

    /** Collects the local broadcasts with these actions. */
    fun listen(vararg actions: String): MutableList<Intent> {
        val received = mutableListOf<Intent>()
        val filter = IntentFilter()
        actions.forEach { filter.addAction(it) }
        // The receiver is never unregistered. The reset in setUp drops it before the next test.
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { received.add(intent) }
        }, filter)
        return received
    }

    /** The core stand-in's log. */
    fun coreLog(): String = File(app.filesDir, "logs/ananda.log").let { if (it.exists()) it.readText() else "" }
}
