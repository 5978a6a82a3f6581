/*
 * Shows the tunnel IP and traffic totals while the client is connected, and offers a menu to send
 * logs, show versions, log out or quit. A main-looper handler fires every 5 seconds and broadcasts
 * a stats request over LocalBroadcastManager. Incoming STATS_INTENT broadcasts reach the
 * registered receiver, which formats the byte counts into the download and upload views. A
 * LOGIN_REQUIRED_INTENT broadcast, like logout and quit, ends the screen with an exit code in the
 * result intent's flags. Pause and resume broadcast whether the app is in the foreground.
 */
package com.vmware.orchestrator.sdwanclient

import android.annotation.SuppressLint
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.vmware.orchestrator.sdwanclient.databinding.ActivityLogOutBinding

import java.io.File
import java.math.RoundingMode
import java.text.DecimalFormat
import java.util.ArrayList

class LogOutActivity : AppCompatActivity() {

    private lateinit var mainBinding: ActivityLogOutBinding
    private var downloadView: TextView? = null
    private var uploadView: TextView? = null
    private var handler: StatisticsHandler? = null
    /**
     * Used both as the message arg1 and as the "what" given to removeMessages. Posted messages
     * keep the default what of 0, so removeMessages clears them only while this stays 0.
     */
    private var statisticsCommand: Int = 0
    /**
     * Poll interval in milliseconds.
     */
    private val statisticsTimeout: Long = 5000;
    private var coreVersion: String? = null
    private var appVersion: String? = null

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mainBinding = ActivityLogOutBinding.inflate(layoutInflater)
        val view = mainBinding.root
        setContentView(view)
        val toolbar = mainBinding.appBar
        setSupportActionBar(toolbar)
        downloadView = mainBinding.downloadUploadId.editTextDownload
        // Placeholder shown until the first STATS_INTENT arrives; formatted values drop trailing
        // zeros, for example "0 MB".
        downloadView!!.text = "0.00 MB"
        uploadView = mainBinding.downloadUploadId.editTextUpload
        uploadView!!.text = "0.00 MB"

        // Update IP address data
        val anandaIp = intent.getStringExtra(MainActivity.ANANDA_IP_ADDRESS_DATA)
        mainBinding.ipEditText.text = anandaIp

        // app and core version
        appVersion = intent.getStringExtra(MainActivity.APP_VERSION_DATA)
        coreVersion = intent.getStringExtra(MainActivity.CORE_VERSION_DATA)

        val looper = Looper.getMainLooper()
        handler = StatisticsHandler(looper)
        val intentFilter = IntentFilter(AnandaVpnService.STATS_INTENT).apply {
            addAction(LOGIN_REQUIRED_INTENT)
        }
        // Registered here and unregistered in onDestroy, so stats and login-required broadcasts
        // are handled only while this activity exists.
        LocalBroadcastManager.getInstance(applicationContext).registerReceiver(broadCastReceiver, intentFilter);

        // Handle statistics every 5 second and during activity life cycle
        val msg = Message()
        // The first poll runs 5 seconds after creation; handleStatisticsMsg then re-posts each
        // next one, forming the polling loop.
        msg.arg1 = statisticsCommand;
        if (handler != null)
            handler!!.sendMessageDelayed(msg, statisticsTimeout);
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        val inflater: MenuInflater = menuInflater
        inflater.inflate(R.menu.options_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.send_logs -> {
                sendLogs()
                true
            }
            R.id.about -> {
                about()
                true
            }
            R.id.logout -> {
                logout()
                true
            }
            R.id.quit -> {
                quit()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent)
        LocalBroadcastManager.getInstance(applicationContext).unregisterReceiver(broadCastReceiver)
        // Remove all unhandled messages
        if (handler != null)
            // Stops the polling loop, since each handled message schedules another.
            handler!!.removeMessages(statisticsCommand);
    }

    override fun onPause() {
        super.onPause()
        // onPause and onResume send the same action, differing only in this boolean.
        val intent = Intent(AnandaVpnService.APP_FOREGROUND_INTENT)
        intent.putExtra(AnandaVpnService.FOREGROUND_DATA, false)
        LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent)
    }

    override fun onResume() {
        super.onResume()
        val intent = Intent(AnandaVpnService.APP_FOREGROUND_INTENT)
        intent.putExtra(AnandaVpnService.FOREGROUND_DATA, true)
        LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent)
    }

    private fun logout() {
        val intent = Intent()
        // The exit code travels in the flags field rather than as an extra; logout, quit and
        // login-required differ only by this value.
        intent.flags = LOGOUT_EXIT_CODE
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    private fun quit() {
        val intent = Intent()
        intent.flags = QUIT_EXIT_CODE
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    private fun sendLogs() {
        val intent = Intent(Intent.ACTION_SEND_MULTIPLE)
        intent.type = "vnd.android.cursor.dir/email"
        getIntent().addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra(Intent.EXTRA_SUBJECT, "Ananda log files")
        val logDir = File(filesDir, "logs")
        // list() returns null when the directory is missing or unreadable; then nothing is sent
        // and no send activity opens.
        val content = logDir.list()
        if (content == null) {
            return
        }
        val logFiles = ArrayList<Uri>();
        for (fileName in content) {
            // Only files whose names start with "ananda" are attached.
            if (fileName.startsWith("ananda")) {
                val filePath = File(logDir, fileName)
                val path: Uri? = try {
                    // Throws IllegalArgumentException when the file lies outside the paths
                    // configured for this authority; such files are logged and skipped.
                    FileProvider.getUriForFile(
                        applicationContext,
                        "com.vmware.orchestrator.sdwanclient.fileprovider",
                        filePath
                    )
                } catch (e: IllegalArgumentException) {
                    Log.e("File Selector", "The selected file can't be shared: $filePath")
                    null
                }
                if (path != null)
                    logFiles.add(path)
            }
        }
        // An empty list still starts the send activity, just with no attachments.
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, logFiles)
        startActivity(intent)
    }

    @SuppressLint("InflateParams")
    private fun about() {
        val inflater = this.getSystemService(LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val popupView: View = inflater.inflate(R.layout.about_popup, null, false)
        val coreView = popupView.findViewById<TextView>(R.id.core_edit_text)
        // Both versions come from the launch intent and may be null, which leaves the field empty.
        coreView.text = coreVersion
        val appView = popupView.findViewById<TextView>(R.id.app_edit_text)
        appView.text = appVersion
        // create the popup window
        val width = LinearLayout.LayoutParams.WRAP_CONTENT
        val height = LinearLayout.LayoutParams.WRAP_CONTENT
        val focusable = true // lets taps outside the popup also dismiss it
        PopupWindow(popupView, width, height, focusable)
            .showAtLocation(findViewById<View>(R.id.logout_layout), Gravity.CENTER, 0, 0)
    }

    /**
     * Requests fresh stats, then re-posts itself with the same delay, so polling continues until
     * onDestroy removes the pending message.
     */
    private fun handleStatisticsMsg() {
        val intent = Intent(AnandaVpnService.STATS_REQUEST_INTENT)
        LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent);
        // Trigger next statistics handling
        val msg = Message();
        msg.arg1 = statisticsCommand;
        if (handler != null)
            handler!!.sendMessageDelayed(msg, statisticsTimeout);
    }

    private fun handleStatsIntent(intent: Intent) {
        try {
            // Missing extras count as 0 bytes.
            var downloadData = intent.getLongExtra(AnandaVpnService.STATS_DOWNLOAD_DATA, 0).toDouble()
            var uploadData = intent.getLongExtra(AnandaVpnService.STATS_UPLOAD_DATA, 0).toDouble()
            var downloadUnit = "MB";
            var uploadUnit = "MB";
            // Decimal units: bytes ÷ 1,000,000 gives MB, and more than 1000 MB is divided again
            // into GB. For example, 2,345,678,901 bytes becomes 2345.68 MB and then 2.345 GB,
            // printed "2.34 GB" because of the FLOOR rounding below. Exactly 1000 MB stays "1000
            // MB".
            downloadData = downloadData.div(1000000);
            uploadData = uploadData.div(1000000);

            if (uploadData > 1000) {
                uploadData = uploadData.div(1000)
                uploadUnit = "GB";
            }

            if (downloadData > 1000) {
                downloadData = downloadData.div(1000)
                downloadUnit = "GB";
            }

            var df = DecimalFormat("#.##");
            // FLOOR truncates rather than rounds: 1,239,999 bytes shows "1.23 MB", not "1.24 MB".
            df.roundingMode = RoundingMode.FLOOR;

            var downloadStr = df.format(downloadData) + " " + downloadUnit;
            var uploadStr = "" + df.format(uploadData) + " " + uploadUnit;

            downloadView!!.text = downloadStr
            uploadView!!.text = uploadStr
        } catch (e: Exception) {
            // On any failure the views keep their previous text.
            Log.e("LogOutActivity", "handleStatsIntent, error: ${Log.getStackTraceString(e)}")
        }
    }

    private fun handleLoginRequiredIntent() {
        // Shows a short toast, then finishes with LOGIN_EXIT_CODE so the caller can tell this exit
        // apart from a user logout or quit.
        val errorString = getString(R.string.login_required)
        Toast.makeText(applicationContext, errorString, Toast.LENGTH_SHORT).show()
        val intent = Intent().apply {
            flags = LOGIN_EXIT_CODE
        }
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    /**
     * It is an inner class so it can call the activity's private methods, and it runs on the main
     * looper, so those calls happen on the UI thread.
     */
    inner class StatisticsHandler(looper: Looper) : Handler(looper) {

        override fun handleMessage(msg: Message) {
            // A message with any other arg1 is logged and dropped without re-posting, which would
            // end the polling loop.
            if (msg.arg1 == statisticsCommand) {
                handleStatisticsMsg()
                // Trigger next statistics handling
            } else {
                Log.e("LogOutActivity", "handleMessage received unknown message: $msg");
            }
        }

    }

    /**
     * Dispatches on the action; actions other than the two registered in onCreate are ignored.
     */
    private val broadCastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == AnandaVpnService.STATS_INTENT) {
                handleStatsIntent(intent)
            } else if (intent.action == LOGIN_REQUIRED_INTENT) {
                handleLoginRequiredIntent()
            }
        }
    }

    companion object {
        /**
         * Exit codes written into the result intent's flags by logout, quit and
         * handleLoginRequiredIntent.
         */
        var LOGOUT_EXIT_CODE = 1
        var QUIT_EXIT_CODE = 2
        var LOGIN_EXIT_CODE = 3
        /**
         * Also the action this screen's receiver listens for.
         */
        var LOGIN_REQUIRED_INTENT = "LOGIN_REQUIRED_INTENT"
    }
}
