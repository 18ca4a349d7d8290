/*
 * Renders a settings screen that shows the client's current connection snapshot and lets the user
 * pick a country mode, refresh the detected country over the network, and edit a domain whitelist.
 * The view model is shared with the host activity, and its snapshot LiveData fills four labels.
 * Country and whitelist state are read from and written to RoutePolicy, which is initialised in
 * onViewCreated before any read. After each change the fragment calls updateCountryUi and/or
 * updateWhitelistUi, which redraw their sections from RoutePolicy. The IP lookup runs on a
 * background thread and posts its result back to the UI thread.
 */
package com.allalia.mobile.app

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import com.allalia.mobile.ClientTopLevelState
import com.allalia.mobile.databinding.FragmentSettingsBinding
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread
import org.json.JSONObject

class SettingsFragment : Fragment() {

    /**
     * Holds the binding only between onCreateView and onDestroyView, so views are not kept after
     * the fragment's view is destroyed.
     */
    private var _binding: FragmentSettingsBinding? = null
    /**
     * Throws if read outside the view's lifetime, which is why the background callbacks check
     * _binding directly instead.
     */
    private val binding get() = _binding!!

    /**
     * Scoped to the activity so other fragments share it; the factory opens
     * SecureProfilePreferences with the application context.
     */
    private val viewModel: MainViewModel by activityViewModels {
        MainViewModelFactory(
            SecureProfilePreferences.open(requireContext().applicationContext)
        )
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentSettingsBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Must run before updateCountryUi and updateWhitelistUi below, since both read
        // RoutePolicy.
        RoutePolicy.init(requireContext().applicationContext)

        // Bound to viewLifecycleOwner so snapshot updates stop arriving once the view is destroyed
        // and _binding is null.
        viewModel.snapshot.observe(viewLifecycleOwner) { s ->
            binding.settingsStateValue.text = when (s.state) {
                // The five listed states get fixed labels; any other state shows its enum name.
                ClientTopLevelState.Connected -> "Подключено"
                ClientTopLevelState.Disconnected -> "Отключено"
                ClientTopLevelState.ImportRequired -> "Нет профиля"
                ClientTopLevelState.Revoked -> "Доступ отозван"
                ClientTopLevelState.Error -> "Ошибка"
                else -> s.state.name
            }
            // Blank targets and profile names are shown as a dash rather than an empty label.
            binding.settingsEntryValue.text = s.entryTarget.ifBlank { "—" }
            binding.settingsExitValue.text = s.exitTarget.ifBlank { "—" }
            binding.settingsProfileValue.text = s.profileName.ifBlank { "—" }
        }

        // Country UI
        updateCountryUi()
        // Both sections depend on isRuUser, so the whitelist title and its contents are redrawn
        // together with the country section.
        updateWhitelistUi()

        // Each of the three buttons follows the same steps: store the override, then redraw both
        // sections so the new effective mode shows at once.
        binding.btnCountryAuto.setOnClickListener {
            RoutePolicy.setOverride(UserCountryOverride.AUTO)
            updateCountryUi()
            updateWhitelistUi()
        }
        binding.btnCountryRu.setOnClickListener {
            RoutePolicy.setOverride(UserCountryOverride.RU)
            updateCountryUi()
            updateWhitelistUi()
        }
        binding.btnCountryNonRu.setOnClickListener {
            RoutePolicy.setOverride(UserCountryOverride.NON_RU)
            updateCountryUi()
            updateWhitelistUi()
        }

        // Кнопка "Обновить IP"
        binding.btnRefreshIp.setOnClickListener {
            // Disabling the button prevents overlapping lookups; it is re-enabled on both the
            // success and the failure path.
            binding.btnRefreshIp.isEnabled = false
            binding.settingsDetectedCountry.text = "Определяем IP..."

            thread {
                try {
                    val conn = URL("https://ipinfo.io/json").openConnection() as HttpURLConnection
                    conn.setRequestProperty("User-Agent", "curl/7.68.0")
                    conn.connectTimeout = 5000
                    conn.readTimeout = 5000
                    // The finally block disconnects even if reading fails; timeouts, HTTP errors
                    // and bad JSON all reach the catch below.
                    val text = try { conn.inputStream.bufferedReader().use { it.readText() } } finally { conn.disconnect() }
                    val json = JSONObject(text)
                    val country = json.optString("country", "Unknown")
                    val ip = json.optString("ip", "unknown")

                    // Обновляем detectedCountry в RoutePolicy
                    RoutePolicy.setDetectedCountry(country)

                    // If the fragment is no longer attached, activity is null and no UI update is
                    // posted.
                    activity?.runOnUiThread {
                        // The view may have been destroyed while the request was running, so stale
                        // results are dropped.
                        if (_binding == null) return@runOnUiThread
                        // In Auto the new country can change isRuUser, and with it the whitelist.
                        updateCountryUi()
                        updateWhitelistUi()
                        Toast.makeText(requireContext(), "IP: $ip ($country)", Toast.LENGTH_SHORT).show()
                        binding.btnRefreshIp.isEnabled = true
                    }
                } catch (e: Exception) {
                    // On failure RoutePolicy is left unchanged; only the status label and the
                    // button are reset.
                    activity?.runOnUiThread {
                        if (_binding == null) return@runOnUiThread
                        binding.settingsDetectedCountry.text = "Не удалось определить IP"
                        binding.btnRefreshIp.isEnabled = true
                    }
                }
            }
        }

        // Whitelist
        binding.btnAddDomain.setOnClickListener {
            showAddDomainDialog()
        }

        binding.btnResetWhitelist.setOnClickListener {
            // The confirmation text depends on isRuUser; what the reset actually does is up to
            // RoutePolicy.resetWhitelist.
            AlertDialog.Builder(requireContext())
                .setTitle("Сбросить белый список")
                .setMessage(if (RoutePolicy.isRuUser()) "Вернуть белый список по умолчанию?" else "Очистить белый список?")
                .setPositiveButton("Да") { _, _ ->
                    RoutePolicy.resetWhitelist()
                    updateWhitelistUi()
                }
                .setNegativeButton("Нет", null)
                .show()
        }
    }

    private fun updateCountryUi() {
        // A null userCountry, for example before any lookup, is shown as a placeholder.
        val detected = RoutePolicy.userCountry ?: "неизвестно"
        binding.settingsDetectedCountry.text = "Автоопределено: $detected"

        // The mode comes from isRuUser, so it reflects the override when one is set, not only the
        // detected country.
        val effectiveMode = if (RoutePolicy.isRuUser()) "Россия" else "Не Россия"
        binding.settingsEffectiveMode.text = "Текущий режим: $effectiveMode"

        val override = RoutePolicy.userCountryOverride
        // The selected override button is fully opaque and the other two are dimmed to 0.5.
        binding.btnCountryAuto.alpha = if (override == UserCountryOverride.AUTO) 1f else 0.5f
        binding.btnCountryRu.alpha = if (override == UserCountryOverride.RU) 1f else 0.5f
        binding.btnCountryNonRu.alpha = if (override == UserCountryOverride.NON_RU) 1f else 0.5f
    }

    private fun updateWhitelistUi() {
        val whitelist = RoutePolicy.activeWhitelist
        // The list is rebuilt from scratch on every call, so a removal or addition never leaves
        // stale rows.
        binding.whitelistContainer.removeAllViews()
        binding.whitelistTitle.text = if (RoutePolicy.isRuUser()) "Белый список (РФ)" else "Белый список (не РФ)"

        if (whitelist.isEmpty()) {
            val tv = TextView(requireContext()).apply {
                text = "Список пуст"
                setTextColor(0xFF888888.toInt())
                textSize = 13f
            }
            binding.whitelistContainer.addView(tv)
        } else {
            // Entries are sorted on a copy for display, so the order is stable no matter how
            // RoutePolicy stores them.
            for (domain in whitelist.sorted()) {
                val row = LinearLayout(requireContext()).apply {
                    orientation = LinearLayout.HORIZONTAL
                    setPadding(0, 4, 0, 4)
                }
                val tv = TextView(requireContext()).apply {
                    text = domain
                    textSize = 13f
                    setTextColor(0xFFE0E0E0.toInt())
                    // Zero width with weight 1 makes the domain take the remaining row width and
                    // keeps the remove mark at the end.
                    layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                }
                val btnRemove = TextView(requireContext()).apply {
                    text = "×"
                    textSize = 16f
                    setTextColor(0xFFFF5555.toInt())
                    setPadding(16, 0, 8, 0)
                    // Each remove button captures its own domain, then triggers a full redraw.
                    setOnClickListener {
                        RoutePolicy.removeFromWhitelist(domain)
                        updateWhitelistUi()
                    }
                }
                row.addView(tv)
                row.addView(btnRemove)
                binding.whitelistContainer.addView(row)
            }
        }
    }

    private fun showAddDomainDialog() {
        val input = EditText(requireContext()).apply {
            hint = "example.com"
            setPadding(48, 32, 48, 32)
        }

        AlertDialog.Builder(requireContext())
            .setTitle("Добавить домен")
            .setMessage("Трафик к этому домену пойдет напрямую, без VPN")
            .setView(input)
            .setPositiveButton("Добавить") { _, _ ->
                val domain = input.text.toString().trim()
                // Input is trimmed and empty input is ignored; no other domain check is done here.
                if (domain.isNotEmpty()) {
                    RoutePolicy.addToWhitelist(domain)
                    updateWhitelistUi()
                }
            }
            .setNegativeButton("Отмена", null)
            .show()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Releases the views so that late callbacks see null and skip their updates.
        _binding = null
    }
}
