/*
 * Robolectric tests of the main activity. They build it through its lifecycle and then check four
 * things: which fragment the bottom navigation shows, that a diagnostic log file is written and
 * emptied once it passes 512 KiB, that an imported connection code survives a saved-state restore,
 * and that it survives a recreation. Each test reads the result back through the view model, the
 * views or the log file rather than through the activity's members.
 */
package com.allalia.mobile.app

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.allalia.mobile.R
import com.allalia.mobile.connectionCode
import com.allalia.mobile.savedCode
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
        // setup() runs create, start and resume, so the first fragment is already attached when
        // the test looks.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val nav = activity.findViewById<BottomNavigationView>(R.id.bottomNav)
        // Returns the class of whatever fragment is in the container now; the !! makes the test
        // fail at once if the container is empty.
        fun shown() = activity.supportFragmentManager.findFragmentById(R.id.fragmentContainer)!!.javaClass

        // The three tabs are visited in an order where each click moves to a different screen from
        // the one before, ending back on the VPN screen.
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
        // The test finds the log only by this file name in the app's files directory and judges it
        // only by its text.
        val log = File(RuntimeEnvironment.getApplication().filesDir, "allalia-mobile-diagnostic.log")
        fun waitFor(text: String) {
            // Polls every 20 ms for up to 5 s because a write may land after the call returns; a
            // timeout is not itself an error, and the assertion that follows fails instead.
            val deadline = System.currentTimeMillis() + 5_000
            while (!(log.exists() && log.readText().contains(text)) && System.currentTimeMillis() < deadline) {
                Thread.sleep(20)
            }
        }
        waitFor("diagnostic_log_ready")
        // The ready line carries the log's own absolute path.
        assertTrue(log.readText().contains("diagnostic_log_ready ${log.absolutePath}"))

        // Exactly 512 KiB is kept; the line written then takes it past, and the next empties it.
        log.writeText("x".repeat(512 * 1024))
        MobileDiagnosticLog.info("at_limit")
        waitFor("at_limit")
        // The file is now over 512 * 1024 bytes, so the next write is expected to start it afresh;
        // under 1024 bytes leaves room for that one line only.
        assertTrue(log.length() > 512 * 1024)
        MobileDiagnosticLog.info("after_limit")
        waitFor("after_limit")
        assertTrue(log.length() < 1024)
    }

    @Test
    fun processRestoredFromSavedStateShowsTheSavedProfile() {
        val first = Robolectric.buildActivity(MainActivity::class.java).setup()
        // The test expects the default connection code to carry the profile id home-1.
        ViewModelProvider(first.get())[MainViewModel::class.java].importConnectionCode(connectionCode())
        // The bundle filled here is handed to a brand-new activity, as if the system had kept it.
        val state = Bundle().also { first.saveInstanceState(it) }
        // A new activity with a new view model, as after the process was ended.
        val restored = Robolectric.buildActivity(MainActivity::class.java).setup(state).get()
        assertEquals("home-1", ViewModelProvider(restored)[MainViewModel::class.java].snapshot.value!!.profileId)
        // The restored screen is expected to have an empty status subtitle and an enabled connect
        // button.
        assertEquals("", restored.findViewById<TextView>(R.id.statusSubtitle).text.toString())
        assertTrue(restored.findViewById<View>(R.id.connectButton).isEnabled)
    }

    @Test
    fun recreatedActivityKeepsTheKeyImportedAfterTheLink() {
        // The activity starts from a VIEW intent carrying code link-A, and a second key is then
        // imported on top of it.
        val link = Intent(Intent.ACTION_VIEW, Uri.parse(connectionCode("link-A")))
        val controller = Robolectric.buildActivity(MainActivity::class.java, link).setup()
        ViewModelProvider(controller.get())[MainViewModel::class.java].importConnectionCode(connectionCode("key-B"))
        // After recreation the intent still holds link-A, so the checks show that key-B, the later
        // import, wins both in the view model and in the saved code.
        controller.recreate()
        assertEquals("key-B", ViewModelProvider(controller.get())[MainViewModel::class.java].snapshot.value!!.profileId)
        assertEquals(connectionCode("key-B"), savedCode())
    }
}
