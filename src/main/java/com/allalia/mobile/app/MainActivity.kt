package com.allalia.mobile.app

import android.content.Intent
import android.os.Bundle
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.allalia.mobile.R
import com.google.android.material.bottomnavigation.BottomNavigationView

/**
 * The one activity: the bottom bar switches the VPN, Import and Settings screens.
 */
class MainActivity : AppCompatActivity() {
    private val viewModel: MainViewModel by viewModels {
        MainViewModelFactory(SecureProfilePreferences.open(applicationContext))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        val bottomNav = findViewById<BottomNavigationView>(R.id.bottomNav)
        bottomNav.setOnItemSelectedListener { item ->
            when (item.itemId) {
                R.id.nav_vpn -> show(VpnFragment())
                R.id.nav_import -> show(ImportFragment())
                R.id.nav_settings -> show(SettingsFragment())
                else -> return@setOnItemSelectedListener false
            }
            true
        }
        // A new view model holds no code yet: on a first launch and when a process is restored.
        if (viewModel.snapshot.value?.connectionCode.isNullOrEmpty()) {
            viewModel.restorePersistedProfile()
        }
        if (savedInstanceState == null) {
            show(VpnFragment())
            // Later intents come through onNewIntent; a recreated activity doesn't take this one again.
            importIncoming(intent)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        importIncoming(intent)
    }

    private fun importIncoming(intent: Intent?) {
        val incoming = IncomingConnectionCodeResolver.resolve(intent) ?: return
        MobileDiagnosticLog.info("incoming_connection_code source=${incoming.source}")
        viewModel.importConnectionCode(incoming.code)
    }

    private fun show(fragment: Fragment) {
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragmentContainer, fragment)
            .commitNow()
    }
}
