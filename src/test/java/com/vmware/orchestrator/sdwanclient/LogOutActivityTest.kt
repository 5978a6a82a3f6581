/*
 * Runs LogOutActivity as MainActivity opens it and checks what the screen shows and how it polls
 * AnandaVpnService for byte counts. It also checks the about popup, log sharing and the exit codes
 * the screen returns. Byte counts arrive as STATS_INTENT broadcasts and are shown in decimal
 * units. The menu items and the login-required broadcast finish the screen with the result
 * intent's flags set to an exit code, which MainActivity reads back.
 */
package com.vmware.orchestrator.sdwanclient

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LogOutActivityTest {

    /** The screen as MainActivity opens it. */
    private fun build() = Robolectric.buildActivity(LogOutActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), LogOutActivity::class.java)
            .putExtra(MainActivity.ANANDA_IP_ADDRESS_DATA, "10.8.0.2")
            .putExtra(MainActivity.CORE_VERSION_DATA, "core 1")
            .putExtra(MainActivity.APP_VERSION_DATA, "app 1")).setup()

    /**
     * Returns just the activity; tests that pause or destroy the screen keep the controller from
     * build instead.
     */
    private fun open(): LogOutActivity = build().get()

    private fun send(intent: Intent) {
        LocalBroadcastManager.getInstance(Device.app).sendBroadcast(intent)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun LogOutActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun showsTheTunnelAddress() {
        val activity = open()
        assertEquals("10.8.0.2", activity.text(R.id.ip_edit_text))
        // Before any stats arrive, the download field shows zero in MB.
        assertEquals("0.00 MB", activity.text(R.id.edit_text_download))
        assertEquals("Ananda", activity.supportActionBar!!.title)
    }

    @Test
    fun pollsTheServiceEvery5sUntilDestroyedAndShowsTheBytesInDecimalUnits() {
        val requests = Device.listen(AnandaVpnService.STATS_REQUEST_INTENT)
        val screen = build()
        fun show(down: Long, up: Long): List<String> {
            send(Intent(AnandaVpnService.STATS_INTENT).putExtra(AnandaVpnService.STATS_DOWNLOAD_DATA, down)
                .putExtra(AnandaVpnService.STATS_UPLOAD_DATA, up))
            return listOf(screen.get().text(R.id.edit_text_download), screen.get().text(R.id.edit_text_upload))
        }
        // Units are decimal: 2 500 000 000 bytes is 2.5 GB, while exactly 1 000 000 000 stays at
        // 1000 MB, so GB is used only above that.
        assertEquals(listOf("2.5 GB", "1000 MB"), show(2_500_000_000, 1_000_000_000))
        // Digits are cut, not rounded: 1 999 999 999 gives 1.99 GB and 1 239 999 gives 1.23 MB.
        assertEquals(listOf("1.99 GB", "1.23 MB"), show(1_999_999_999, 1_239_999))

        val looper = shadowOf(Looper.getMainLooper())
        // Ten seconds at one request every 5 s gives two requests. After destroy, another ten
        // seconds adds none, so polling stops with the screen.
        looper.idleFor(Duration.ofSeconds(10))
        assertEquals(2, requests.size)
        screen.destroy()
        looper.idleFor(Duration.ofSeconds(10))
        assertEquals(2, requests.size)
    }

    @Test
    fun aboutShowsTheVersionsTheScreenWasOpenedWith() {
        // The popup shows the versions from the opening intent.
        shadowOf(open()).clickMenuItem(R.id.about)
        val popup = shadowOf(Device.app).latestPopupWindow.contentView
        assertEquals("core 1", popup.findViewById<TextView>(R.id.core_edit_text).text.toString())
        assertEquals("app 1", popup.findViewById<TextView>(R.id.app_edit_text).text.toString())
    }

    @Test
    fun sendLogsSharesEachAnandaLogThroughTheFileProvider() {
        val activity = open()
        shadowOf(activity).clickMenuItem(R.id.send_logs)
        // With no logs directory, nothing is shared.
        assertNull(shadowOf(activity).nextStartedActivity)

        val logs = File(activity.filesDir, "logs").apply { mkdirs() }
        // Only the ananda logs are shared, each as a URI of this app's FileProvider, and other.log
        // is left out.
        listOf("ananda.log", "ananda.1.log", "other.log").forEach { File(logs, it).writeText(it) }
        shadowOf(activity).clickMenuItem(R.id.send_logs)
        val share = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.action)
        val uris = share.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertTrue(uris.all { it.authority == "${BuildConfig.APPLICATION_ID}.fileprovider" })
        assertEquals(listOf("ananda.1.log", "ananda.log"),
            uris.map { activity.contentResolver.openInputStream(it)!!.reader().readText() }.sorted())
    }

    @Test
    fun menuAndLoginRequiredFinishWithTheirExitCodesAndTheServiceHearsForeground() {
        val told = Device.listen(AnandaVpnService.APP_FOREGROUND_INTENT)
        // Item 0 stands for the login-required broadcast instead of a menu click.
        val codes = listOf(R.id.logout, R.id.quit, 0).map { item ->
            val screen = build()
            val activity = screen.get()
            if (item == 0) send(Intent(LogOutActivity.LOGIN_REQUIRED_INTENT))
            else shadowOf(activity).clickMenuItem(item)
            // After pausing, the screen must be finishing with RESULT_OK, and the exit code is
            // read from the result intent's flags, where MainActivity.onActivityResult looks for
            // it.
            screen.pause()
            assertTrue(activity.isFinishing)
            assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
            shadowOf(activity).resultIntent.flags
        }
        assertEquals(listOf(LogOutActivity.LOGOUT_EXIT_CODE, LogOutActivity.QUIT_EXIT_CODE,
            LogOutActivity.LOGIN_EXIT_CODE), codes)
        shadowOf(Looper.getMainLooper()).idle()
        // Each screen told the service it was in the foreground on resume and out of it on pause,
        // giving three true-false pairs.
        assertEquals(listOf(true, false, true, false, true, false),
            told.map { it.extras!!.get(AnandaVpnService.FOREGROUND_DATA) })
    }
}
