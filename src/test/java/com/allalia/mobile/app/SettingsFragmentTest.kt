/*
 * Robolectric tests of the settings screen, reached by tapping the settings tab on a freshly set
 * up MainActivity. The helpers click views, read texts, list the whitelist rows and confirm the
 * latest dialog, idling the main looper after UI steps so posted work runs before the next
 * assertion. One test drives the country-mode buttons and whitelist editing. The other refreshes
 * the IP while IpEchoServices answers for ipinfo.io, then checks the reported country, the mode
 * and the list.
 */
package com.allalia.mobile.app

import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.allalia.mobile.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SettingsFragmentTest {
    /**
     * Lazy, so whatever a test sets up first, such as RoutePolicy or the echo services, exists
     * before the activity is built.
     */
    private val activity by lazy {
        Robolectric.buildActivity(MainActivity::class.java).setup().get().also {
            it.findViewById<View>(R.id.nav_settings).performClick()
            // Idling lets the fragment switch run before any view is looked up.
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    private fun click(id: Int) = activity.findViewById<View>(id).performClick()

    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()

    private val list get() = activity.findViewById<LinearLayout>(R.id.whitelistContainer)

    /**
     * A row is either a plain TextView, such as the empty-list message, or a group whose first
     * child holds the domain; the text is taken either way.
     */
    private fun rows() = (0 until list.childCount).map { i ->
        list.getChildAt(i).let { (if (it is ViewGroup) it.getChildAt(0) else it) as TextView }.text.toString()
    }

    private fun confirmDialog(fill: String? = null) {
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The dialog's custom view holds an EditText as its first child, and fill is typed there
        // before the positive button is pressed.
        if (fill != null) dialog.findViewById<View>(androidx.appcompat.R.id.custom)!!.let {
            ((it as ViewGroup).getChildAt(0) as EditText).setText(fill)
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun modeButtonsAndWhitelistEditing() {
        RoutePolicy.init(RuntimeEnvironment.getApplication())
        RoutePolicy.setDetectedCountry("RU")
        assertEquals("Текущий режим: Россия", text(R.id.settingsEffectiveMode))
        assertEquals("Автоопределено: RU", text(R.id.settingsDetectedCountry))
        click(R.id.btnCountryNonRu)
        assertEquals("Текущий режим: Не Россия", text(R.id.settingsEffectiveMode))
        assertEquals("Белый список (не РФ)", text(R.id.whitelistTitle))
        assertEquals(listOf("Список пуст"), rows())
        click(R.id.btnAddDomain)
        // The spaces around the domain are expected to be trimmed before it is listed.
        confirmDialog("  example.com ")
        assertEquals(listOf("example.com"), rows())
        (list.getChildAt(0) as ViewGroup).getChildAt(1).performClick()
        assertEquals(listOf("Список пуст"), rows())

        // In Auto mode with RU detected, the screen shows Russia mode.
        click(R.id.btnCountryAuto)
        assertEquals("Текущий режим: Россия", text(R.id.settingsEffectiveMode))
        click(R.id.btnCountryNonRu)
        // Going through NON_RU and back to RU shows RU's own default list, which has several rows.
        click(R.id.btnCountryRu)
        assertEquals("Текущий режим: Россия", text(R.id.settingsEffectiveMode))
        val defaults = rows()
        assertTrue(defaults.size > 1)
        (list.getChildAt(0) as ViewGroup).getChildAt(1).performClick()
        // Removing the first default leaves the rest in order.
        assertEquals(defaults.drop(1), rows())
        click(R.id.btnResetWhitelist)
        // Reset asks for confirmation and brings all the defaults back.
        confirmDialog()
        assertEquals(defaults, rows())
    }

    @Test
    fun refreshIpReportsFailureOrTheFoundCountryWithItsModeAndWhitelist() {
        // HTTPS requests in the block go to the local echo, which first answers ipinfo.io with
        // status 500.
        IpEchoServices("ipinfo.io" to (500 to "")).use { echo ->
            fun refresh() {
                click(R.id.btnRefreshIp)
                val button = activity.findViewById<View>(R.id.btnRefreshIp)
                // The button stays disabled while a lookup runs. The loop idles the main looper up
                // to 200 times, 50 ms apart (about 10 s), until it is enabled again.
                assertFalse(button.isEnabled)
                for (i in 0 until 200) {
                    shadowOf(Looper.getMainLooper()).idle()
                    if (button.isEnabled) break
                    Thread.sleep(50)
                }
                assertTrue(button.isEnabled)
            }
            refresh()
            // The 500 answer shows the failure text.
            assertEquals("Не удалось определить IP", text(R.id.settingsDetectedCountry))
            // From a fresh start in Auto, a Russian address turns the mode and its whitelist.
            echo.answers["ipinfo.io"] = 200 to """{"ip":"203.0.113.9","country":"RU"}"""
            refresh()
            // A JSON answer with country RU shows as the detected country and, in Auto mode, also
            // switches the mode and the whitelist title.
            assertEquals("Автоопределено: RU", text(R.id.settingsDetectedCountry))
            assertEquals("Текущий режим: Россия", text(R.id.settingsEffectiveMode))
            assertEquals("Белый список (РФ)", text(R.id.whitelistTitle))
        }
    }
}
