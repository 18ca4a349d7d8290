package com.allalia.mobile

// TEMPORARY compile stub, replaced by the Profile work.
class MobileClientStore(private val persistedProfileStore: PersistedProfileStore) {
    private var snapshot = defaultMobileClientSnapshot()

    fun importConnectionCode(code: String): MobileClientSnapshot = snapshot
    fun restorePersistedProfile(): MobileClientSnapshot = snapshot
    fun applyManagerPolicySnapshot(rawJson: String): MobileClientSnapshot = snapshot
    fun onVpnPermissionRequired(): MobileClientSnapshot = snapshot
    fun onTunnelServiceStopping(message: String): MobileClientSnapshot = snapshot
    fun onTunnelServiceStopped(message: String): MobileClientSnapshot = snapshot
    fun onTunnelServiceStarting(): MobileClientSnapshot = snapshot
    fun onTunnelServiceRunning(message: String, clientIp: String?, clientCountry: String?): MobileClientSnapshot = snapshot
    fun onTunnelServiceError(message: String): MobileClientSnapshot = snapshot
}
