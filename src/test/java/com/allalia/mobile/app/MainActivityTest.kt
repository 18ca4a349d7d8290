package com.allalia.mobile.app

import android.view.View
import com.allalia.mobile.R
import com.google.android.material.bottomnavigation.BottomNavigationView
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startShowsVpnScreenAndTabsSwitchScreens() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val nav = activity.findViewById<BottomNavigationView>(R.id.bottomNav)
        fun shown() = activity.supportFragmentManager.findFragmentById(R.id.fragmentContainer)!!.javaClass

        assertEquals(3, nav.menu.size())
        assertEquals(VpnFragment::class.java, shown())
        mapOf(
            R.id.nav_import to ImportFragment::class.java,
            R.id.nav_settings to SettingsFragment::class.java,
            R.id.nav_vpn to VpnFragment::class.java,
        ).forEach { (item, fragment) ->
            nav.findViewById<View>(item).performClick()
            assertEquals(fragment, shown())
        }
    }

    @Test
    fun startWritesTheDiagnosticLogAndEmptiesItPast512KiB() {
        val log = File(RuntimeEnvironment.getApplication().filesDir, "allalia-mobile-diagnostic.log")
        fun waitFor(text: String) {
            val deadline = System.currentTimeMillis() + 5_000
            while (!(log.exists() && log.readText().contains(text)) && System.currentTimeMillis() < deadline) {
                Thread.sleep(20)
            }
        }
        waitFor("diagnostic_log_ready")
        assertTrue(log.readText().contains("diagnostic_log_ready ${log.absolutePath}"))

        log.writeText("x".repeat(512 * 1024 + 1))
        MobileDiagnosticLog.info("after_limit")
        waitFor("after_limit")
        assertTrue(log.length() < 1024)
    }
}
