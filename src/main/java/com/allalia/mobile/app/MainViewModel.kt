/*
 * Holds the client snapshot the UI observes and passes every change through MobileClientStore,
 * which is built over the given preferences. User actions and tunnel status updates from
 * TunnelStatusBus each replace the snapshot with whatever the store returns. The bus observer is
 * registered in init and removed in onCleared.
 */
package com.allalia.mobile.app

import android.content.SharedPreferences
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import com.allalia.mobile.MobileClientStore
import com.allalia.mobile.PersistedProfileStore
import com.allalia.mobile.MobileClientSnapshot
import com.allalia.mobile.defaultMobileClientSnapshot

class MainViewModel(
    preferences: SharedPreferences
) : ViewModel() {
    private val store = MobileClientStore(PersistedProfileStore(preferences))
    private val _snapshot = MutableLiveData(defaultMobileClientSnapshot())
    val snapshot: LiveData<MobileClientSnapshot> = _snapshot

    /**
     * Idle and Stopping both map to the store's stopped transition, with the status message passed
     * through.
     */
    private val tunnelStatusObserver = Observer<TunnelServiceStatus> { status ->
        val nextSnapshot = when (status.state) {
            TunnelServiceState.Idle, TunnelServiceState.Stopping -> store.onTunnelServiceStopped(status.message)
            TunnelServiceState.Starting -> store.onTunnelServiceStarting()
            TunnelServiceState.Running -> store.onTunnelServiceRunning(
                status.message,
                status.clientIp,
                status.clientCountry
            )
            TunnelServiceState.Error -> store.onTunnelServiceError(status.message)
        }
        _snapshot.value = nextSnapshot
    }

    init {
        // observeForever has no lifecycle owner, so the observer stays registered until onCleared
        // removes it.
        TunnelStatusBus.status.observeForever(tunnelStatusObserver)
    }

    fun importConnectionCode(code: String) {
        _snapshot.value = store.importConnectionCode(code)
    }

    fun restorePersistedProfile() {
        _snapshot.value = store.restorePersistedProfile()
        // Covers a tunnel that is already running when the profile is restored, moving the
        // restored snapshot to the running state.
        syncTunnelState()
    }

    fun applyManagerPolicySnapshot(rawJson: String) {
        _snapshot.value = store.applyManagerPolicySnapshot(rawJson)
    }

    fun requestConnect() {
        _snapshot.value = store.onVpnPermissionRequired()
    }

    fun requestDisconnect() {
        _snapshot.value = store.onTunnelServiceStopping("Отключаю VPN…")
    }

    fun syncTunnelState() {
        // Only moves the snapshot to running; an inactive tunnel leaves it as it was. Client IP
        // and country are passed as null here.
        if (AllaLiaVpnService.isTunnelActive()) {
            _snapshot.value = store.onTunnelServiceRunning("VPN подключён.", null, null)
        }
    }

    override fun onCleared() {
        TunnelStatusBus.status.removeObserver(tunnelStatusObserver)
        super.onCleared()
    }
}
