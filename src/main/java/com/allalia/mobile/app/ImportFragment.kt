/*
 * Screen for entering a connection code and showing the saved profile. It shares the host
 * activity's MainViewModel, opens an external page for getting a key, and fills the input from the
 * clipboard after IncomingConnectionCodeResolver picks the code out of the copied text. Import
 * passes the trimmed input to the view model, and the snapshot observer keeps the profile card,
 * button label and status text in step with the store.
 */
package com.allalia.mobile.app

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import com.allalia.mobile.ClientTopLevelState
import com.allalia.mobile.R
import com.allalia.mobile.databinding.FragmentImportBinding

class ImportFragment : Fragment() {
    private var _binding: FragmentImportBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView; reading it outside that window fails in
     * checkNotNull.
     */
    private val binding get() = checkNotNull(_binding)
    companion object {
        private const val GET_KEY_URL = "https://vpn-provider.example/#order-panel"
    }
    /**
     * The view model is scoped to the host activity, so every fragment of that activity sees the
     * same snapshot; the factory is used only when the view model is first created.
     */
    private val viewModel: MainViewModel by activityViewModels {
        MainViewModelFactory(SecureProfilePreferences.open(requireContext().applicationContext))
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentImportBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding.getKeyButton.setOnClickListener {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(GET_KEY_URL)))
        }

        binding.pasteNewKeyButton.setOnClickListener {
            val clipboardManager =
                requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            // coerceToText turns any kind of clip item into text.
            val clipText = clipboardManager.primaryClip
                ?.getItemAt(0)
                ?.coerceToText(requireContext())
                ?.toString()
            // Keep only the connection code from the copied text.
            val connectionCode = IncomingConnectionCodeResolver
                .extractConnectionCode(clipText)
                .orEmpty()
            if (connectionCode.isNotBlank()) {
                binding.connectionCodeInput.setText(connectionCode)
                // Puts the cursor after the pasted code.
                binding.connectionCodeInput.setSelection(connectionCode.length)
            } else {
                Toast.makeText(requireContext(), getString(R.string.clipboard_has_no_key), Toast.LENGTH_SHORT).show()
            }
        }

        binding.importButton.setOnClickListener {
            val value = binding.connectionCodeInput.text.toString().trim()
            if (value.isNotEmpty()) {
                // Success is judged by a changed profile id with no error state, read straight
                // after the call because importConnectionCode sets the snapshot synchronously. An
                // import that leaves the profile id unchanged shows no toast and does not rewrite
                // the input.
                val previousProfileId = viewModel.snapshot.value?.profileId
                viewModel.importConnectionCode(value)

                val state = viewModel.snapshot.value
                if (state != null && state.state != ClientTopLevelState.Error && state.profileId != previousProfileId) {
                    binding.connectionCodeInput.setText(state.connectionCode)
                    Toast.makeText(requireContext(), getString(R.string.key_saved), Toast.LENGTH_SHORT).show()
                }
            }
        }

        // Tied to the view lifecycle, so updates stop at onDestroyView, before the binding is
        // cleared.
        viewModel.snapshot.observe(viewLifecycleOwner) { state ->
            val hasProfile = state.state != ClientTopLevelState.ImportRequired
            binding.profileCard.visibility = if (hasProfile) View.VISIBLE else View.GONE
            binding.importButton.setText(if (hasProfile) R.string.replace_key else R.string.import_profile)
            binding.profileNameValue.text = state.profileName.ifBlank { "-" }
            binding.profileIdValue.text = state.profileId.ifBlank { "-" }
            binding.importStatusValue.text = state.lastMessage
            // Fills the input only while it is empty, so a code the user typed or pasted is not
            // overwritten by later snapshot updates.
            if (state.connectionCode.isNotBlank() && binding.connectionCodeInput.text.isNullOrBlank()) {
                binding.connectionCodeInput.setText(state.connectionCode)
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the view references so the fragment does not hold a destroyed view.
        _binding = null
    }
}
