package com.allalia.mobile

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.allalia.mobile.app.MainActivity
import com.allalia.mobile.app.MainViewModel
import com.allalia.mobile.app.SecureProfilePreferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.util.Base64

/** A connection code as ConnectionCodeParser reads it; [access] is the client's access object. */
fun connectionCode(id: String = "home-1", access: String = "{}"): String {
    val json = """{"kind":"allalia-connection","version":1,
        "client":{"target_platform":"android","access":$access},
        "profile":{"id":"$id","name":"Дом"},
        "entry":{"control_host":"127.0.0.1","control_port":7000,"data_host":"127.0.0.1","data_port":7001},
        "exit":{"control_host":"127.0.0.1","control_port":7100,"data_host":"127.0.0.1","data_port":7101},
        "auth":{"client_token":"t"},"healthcheck":{"url":"http://127.0.0.1/"}}"""
    // URL-safe Base64 without padding of the UTF-8 bytes; the same arguments always give the same
    // string, so tests compare codes with plain equality.
    return "allalia://" + Base64.getUrlEncoder().withoutPadding().encodeToString(json.toByteArray())
}

/**
 * A fresh store over the same preferences sees whatever the app saved; it gives null when no
 * profile was ever stored.
 */
fun savedCode(): String? =
    PersistedProfileStore(SecureProfilePreferences.open(RuntimeEnvironment.getApplication())).read()?.connectionCode

@RunWith(RobolectricTestRunner::class)
class ImportScreenTest {
    /**
     * JUnit makes a new instance per test, so each test gets its own activity, already resumed by
     * setup and switched to the import tab by the click.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        .also { it.findViewById<android.view.View>(R.id.nav_import).performClick() }
    /**
     * A getter, so every use looks the field up again on the current activity.
     */
    private val input get() = activity.findViewById<EditText>(R.id.connectionCodeInput)
    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()
    /**
     * Sets the text and taps Import the way a user would, so the activity's own listeners run.
     */
    private fun import(value: String) {
        input.setText(value)
        activity.findViewById<Button>(R.id.importButton).performClick()
    }

    @Test
    fun typedCodeIsSavedShownAndRestored() {
        val code = connectionCode()
        // Typed without the scheme and wrapped: the field then shows the code as it was kept.
        import(code.removePrefix("allalia://").chunked(40).joinToString("\n"))
        assertEquals("Дом", text(R.id.profileNameValue))
        assertEquals("home-1", text(R.id.profileIdValue))
        // The field shows the full code with its scheme, even though it was typed without one.
        assertEquals(code, input.text.toString())
        assertEquals(activity.getString(R.string.key_saved), ShadowToast.getTextOfLatestToast())
        assertEquals(code, savedCode())
        // A separate ViewModel over the same preferences shows that restoring depends only on what
        // was stored, not on the activity's ViewModel.
        val restored = MainViewModel(SecureProfilePreferences.open(activity)).apply { restorePersistedProfile() }
        assertEquals("home-1", restored.snapshot.value!!.profileId)
        assertEquals("127.0.0.1:7100", restored.snapshot.value!!.exitTarget)
    }

    @Test
    fun badCodeGivesErrorAndBlankFieldDoesNothing() {
        // Not Base64 (IllegalArgumentException), then Base64 of "not json" (JSONException).
        for (bad in listOf("allalia://@@@@", "allalia://bm90IGpzb24")) {
            import(bad)
            assertEquals(ClientTopLevelState.Error, viewModelState())
        }
        // Neither failed import stored a code or raised a toast.
        assertNull(savedCode())
        assertNull(ShadowToast.getTextOfLatestToast())
        // A blank tap leaves a saved profile, its code and its message as they were.
        import(connectionCode())
        // Captured after a good import so the blank tap can be checked against it.
        val message = text(R.id.importStatusValue)
        import("   ")
        assertEquals(ClientTopLevelState.Disconnected, viewModelState())
        assertEquals(message, text(R.id.importStatusValue))
        assertEquals("home-1", text(R.id.profileIdValue))
        assertEquals(connectionCode(), savedCode())
    }

    /**
     * The provider returns the ViewModel instance the activity itself owns, so this is the state
     * the screen shows.
     */
    private fun viewModelState() =
        androidx.lifecycle.ViewModelProvider(activity)[MainViewModel::class.java].snapshot.value!!.state

    @Test
    fun pasteTakesTheCodeOutOfClipboardText() {
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The code sits between other words, a newline and a trailing dash; the paste button must
        // pull out just the code.
        clipboard.setPrimaryClip(ClipData.newPlainText("", "Ваш ключ:\n${connectionCode()} — удачи"))
        activity.findViewById<Button>(R.id.pasteNewKeyButton).performClick()
        assertEquals(connectionCode(), input.text.toString())
        clipboard.setPrimaryClip(ClipData.newPlainText("", "просто текст"))
        activity.findViewById<Button>(R.id.pasteNewKeyButton).performClick()
        // Text without a code raises this toast; the assertion only checks the toast.
        assertEquals(activity.getString(R.string.clipboard_has_no_key), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun getKeyOpensTheSite() {
        activity.findViewById<Button>(R.id.getKeyButton).performClick()
        // nextStartedActivity takes the intent Robolectric recorded from the button's
        // startActivity call.
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("https://vpn-provider.example/#order-panel", started.dataString)
    }

    @Test
    fun viewAndSendIntentsImport() {
        // A VIEW intent carrying the code as its URI is imported while the new activity is set up.
        val link = Intent(Intent.ACTION_VIEW, Uri.parse(connectionCode("link-1")))
        Robolectric.buildActivity(MainActivity::class.java, link).setup()
        assertEquals(connectionCode("link-1"), savedCode())
        val share = Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, "Держи ключ: ${connectionCode("shared-1")} ")
        val shared = Robolectric.buildActivity(MainActivity::class.java, share).setup().get()
        // The profile id is only read after switching this new activity to its import tab.
        shared.findViewById<android.view.View>(R.id.nav_import).performClick()
        assertEquals("shared-1", shared.findViewById<TextView>(R.id.profileIdValue).text.toString())
    }
}
