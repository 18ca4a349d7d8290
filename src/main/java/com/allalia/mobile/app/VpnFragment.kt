/*
 * Screen that drives VPN connect and disconnect from one button and renders the client snapshot.
 * The view model is scoped to the activity and built from the secure profile preferences, so other
 * fragments of that activity share it. A click either stops the tunnel or starts it, first asking
 * for system VPN consent when VpnService.prepare returns an intent; the consent result comes back
 * through vpnPermissionLauncher. Each snapshot change re-renders labels, button colour and route
 * details, and the view binding exists only between onCreateView and onDestroyView.
 */
package com.allalia.mobile.app

import android.app.Activity
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.net.VpnService
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import com.allalia.mobile.ClientTopLevelState
import com.allalia.mobile.MobileClientSnapshot
import com.allalia.mobile.R
import com.allalia.mobile.databinding.FragmentVpnBinding

class VpnFragment : Fragment() {

    private var _binding: FragmentVpnBinding? = null
    /**
     * Throws if read outside the view's lifetime, for example from a callback that runs after
     * onDestroyView cleared _binding.
     */
    private val binding get() = _binding!!
    private val viewModel: MainViewModel by activityViewModels {
        // The factory only creates a view model if the activity has none yet; the application
        // context keeps the opened preferences from being tied to the activity.
        MainViewModelFactory(SecureProfilePreferences.open(requireContext().applicationContext))
    }

    private val vpnPermissionLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                AllaLiaVpnService.start(requireContext())
            }
        }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentVpnBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.connectButton.setOnClickListener {
            // Clicks do nothing until the view model holds a first snapshot.
            val snap = viewModel.snapshot.value ?: return@setOnClickListener
            // The service's own tunnel state is checked first, so an active tunnel is stopped even
            // when the snapshot shows Idle or Error.
            if (AllaLiaVpnService.isTunnelActive()) {
                viewModel.requestDisconnect()
                AllaLiaVpnService.stop(requireContext())
                return@setOnClickListener
            }
            // In-progress and established states make the button act as cancel or disconnect;
            // every other state, including Error for retry, asks to start.
            when (snap.state) {
                ClientTopLevelState.Connected,
                ClientTopLevelState.Reconnecting,
                ClientTopLevelState.ConnectingEntry,
                ClientTopLevelState.ConnectingExit -> {
                    viewModel.requestDisconnect()
                    AllaLiaVpnService.stop(requireContext())
                }
                else -> requestVpnStart()
            }
        }
        // The observer is attached before syncTunnelState, and it is bound to the view lifecycle,
        // so render never runs after the binding is cleared.
        viewModel.snapshot.observe(viewLifecycleOwner) { render(it) }
        viewModel.syncTunnelState()
    }

    private fun requestVpnStart() {
        val snap = viewModel.snapshot.value
        // Without an imported profile only the view model is told; no consent prompt is shown and
        // the service is not started.
        if (snap?.state == ClientTopLevelState.ImportRequired || snap?.profileId == "import-required") {
            viewModel.requestConnect()
            return
        }
        viewModel.requestConnect()
        // prepare returns null when this app already holds VPN consent, so the service starts at
        // once; otherwise the system dialog is shown and the launcher callback starts it.
        val intent = VpnService.prepare(requireContext())
        if (intent != null) {
            vpnPermissionLauncher.launch(intent)
        } else {
            AllaLiaVpnService.start(requireContext())
        }
    }

    private fun setButtonColor(hex: String) {
        // hex must be a #RRGGBB or #AARRGGBB string, or parseColor throws
        // IllegalArgumentException.
        binding.connectButton.backgroundTintList =
            ColorStateList.valueOf(Color.parseColor(hex))
    }

    private fun render(snap: MobileClientSnapshot) {
        val btn = binding.connectButton
        when (snap.state) {
            ClientTopLevelState.Connected -> {
                binding.statusLabel.text = getString(R.string.status_connected)
                binding.statusSubtitle.text = snap.profileName
                btn.text = getString(R.string.disconnect)
                btn.isEnabled = true
                setButtonColor("#065F46")
                binding.routeCard.visibility = View.VISIBLE
                binding.probeResult.visibility = View.VISIBLE
                // Blank targets are shown as "-" instead of an empty field.
                binding.entryTargetValue.text = snap.entryTarget.ifBlank { "-" }
                binding.exitTargetValue.text = snap.exitTarget.ifBlank { "-" }
                binding.entryDot.setBackgroundResource(R.drawable.dot_ready)
                binding.exitDot.setBackgroundResource(R.drawable.dot_ready)
                // IP and country show "..." until the snapshot carries them.
                binding.userIpLabel.text = getString(
                    R.string.your_ip,
                    snap.clientIp ?: "...",
                    snap.clientCountry ?: "..."
                )
            }
            ClientTopLevelState.ConnectingEntry,
            ClientTopLevelState.ConnectingExit,
            ClientTopLevelState.Reconnecting -> {
                binding.statusLabel.text = getString(R.string.status_connecting)
                binding.statusSubtitle.text = snap.lastMessage
                btn.text = getString(R.string.cancel)
                btn.isEnabled = true
                setButtonColor("#451A03")
                binding.routeCard.visibility = View.GONE
                binding.probeResult.visibility = View.GONE
            }
            // The button is disabled here because connecting needs an imported profile first.
            ClientTopLevelState.ImportRequired -> {
                binding.statusLabel.text = getString(R.string.status_disconnected)
                binding.statusSubtitle.text = getString(R.string.no_profile_hint)
                btn.text = getString(R.string.connect)
                btn.isEnabled = false
                setButtonColor("#1E2A3A")
                binding.routeCard.visibility = View.GONE
                binding.probeResult.visibility = View.GONE
            }
            // Revoked access also disables the button and shows the profile access message instead
            // of the last message.
            ClientTopLevelState.Revoked -> {
                binding.statusLabel.text = getString(R.string.status_revoked)
                binding.statusSubtitle.text = snap.profileAccessMessage
                btn.text = getString(R.string.connect)
                btn.isEnabled = false
                setButtonColor("#7F1D1D")
                binding.routeCard.visibility = View.GONE
                binding.probeResult.visibility = View.GONE
            }
            ClientTopLevelState.Error -> {
                binding.statusLabel.text = getString(R.string.status_error)
                binding.statusSubtitle.text = snap.lastMessage
                btn.text = getString(R.string.retry)
                btn.isEnabled = true
                setButtonColor("#7F1D1D")
                binding.routeCard.visibility = View.GONE
                binding.probeResult.visibility = View.GONE
            }
            else -> {
                binding.statusLabel.text = getString(R.string.status_disconnected)
                binding.statusSubtitle.text = ""
                btn.text = getString(R.string.connect)
                btn.isEnabled = true
                setButtonColor("#1E2A3A")
                binding.routeCard.visibility = View.GONE
                binding.probeResult.visibility = View.GONE
            }
        }

        val expiryMessage = snap.accessExpiryMessage
        // The expiry line is hidden when there is no profile or the message is null or blank;
        // expired and soon-to-expire share one colour, and any other message gets a different one.
        if (snap.state != ClientTopLevelState.ImportRequired && !expiryMessage.isNullOrBlank()) {
            binding.keyExpiryValue.text = snap.accessExpiryMessage
            binding.keyExpiryValue.visibility = View.VISIBLE
            binding.keyExpiryValue.setTextColor(
                Color.parseColor(
                    when {
                        snap.accessExpired -> "#FDE68A"
                        snap.accessExpiresSoon -> "#FDE68A"
                        else -> "#E5E7EB"
                    }
                )
            )
        } else {
            binding.keyExpiryValue.text = ""
            binding.keyExpiryValue.visibility = View.GONE
        }

        // takeIf yields null in Connected and ImportRequired, and orEmpty turns that into an empty
        // string, so the last message shows only in the other states.
        binding.lastMessageValue.text =
            snap.lastMessage.takeIf {
                snap.state != ClientTopLevelState.Connected &&
                    snap.state != ClientTopLevelState.ImportRequired
            }.orEmpty()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Dropping the binding lets the destroyed view hierarchy be freed while the fragment
        // itself stays alive, for example on the back stack.
        _binding = null
    }
}
