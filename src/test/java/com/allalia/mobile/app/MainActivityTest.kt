package com.allalia.mobile.app

import android.os.Looper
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
import org.robolectric.Shadows.shadowOf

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
            nav.selectedItemId = item
            assertEquals(fragment, shown())
        }
    }

    @Test
    fun startWritesTheDiagnosticLogInFilesDir() {
        val app = RuntimeEnvironment.getApplication()
        val log = File(app.filesDir, "allalia-mobile-diagnostic.log")
        val deadline = System.currentTimeMillis() + 5_000
        while (!(log.exists() && log.readText().contains("diagnostic_log_ready")) && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertTrue(log.readText().contains("diagnostic_log_ready ${log.absolutePath}"))
    }
}
