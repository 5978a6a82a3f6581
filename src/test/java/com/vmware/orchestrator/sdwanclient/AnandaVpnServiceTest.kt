package com.vmware.orchestrator.sdwanclient

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AnandaVpnServiceTest {

    @Before
    fun setUp() = Device.setUp()

    @Test
    fun plainStartInitsTheCoreAndAnswersWithTheState() {
        val started = Device.listen(MainActivity.SERVICE_STARTED_INTENT)
        Robolectric.buildService(AnandaVpnService::class.java, Intent()).create().startCommand(0, 1)
        Device.waitFor("the core's init") { Device.coreLog().contains("localhost") }
        assertTrue(File(Device.app.filesDir, "cacert.pem").length() > 0)
        Device.waitFor("the started answer") { started.isNotEmpty() }
        assertEquals("SERVICE_IDLE", started[0].getStringExtra(MainActivity.SERVICE_STATE))
        assertEquals("1.25.0", started[0].getStringExtra(MainActivity.APP_VERSION_DATA))
        assertTrue(started[0].getStringExtra(MainActivity.CORE_VERSION_DATA)!!.isNotEmpty())
    }
}
