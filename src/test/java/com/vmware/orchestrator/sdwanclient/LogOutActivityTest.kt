package com.vmware.orchestrator.sdwanclient

import android.content.Intent
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LogOutActivityTest {

    private fun open(): LogOutActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), LogOutActivity::class.java)
            .putExtra(MainActivity.ANANDA_IP_ADDRESS_DATA, "10.8.0.2")
            .putExtra(MainActivity.CORE_VERSION_DATA, "core 1")
            .putExtra(MainActivity.APP_VERSION_DATA, "app 1")
        return Robolectric.buildActivity(LogOutActivity::class.java, intent).setup().get()
    }

    @Test
    fun showsTheTunnelAddress() {
        val activity = open()
        assertEquals("10.8.0.2", activity.findViewById<TextView>(R.id.ip_edit_text).text.toString())
        assertEquals("0.00 MB", activity.findViewById<TextView>(R.id.edit_text_download).text.toString())
        assertEquals("Ananda", activity.supportActionBar!!.title)
    }
}
