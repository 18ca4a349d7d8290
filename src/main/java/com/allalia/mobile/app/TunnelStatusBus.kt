/*
 * Process-wide holder of the latest tunnel status, starting as Idle; publish uses postValue, so
 * any thread may call it and observers receive the value on the main thread.
 */
package com.allalia.mobile.app

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

object TunnelStatusBus {
    private val mutableStatus = MutableLiveData(
        TunnelServiceStatus(TunnelServiceState.Idle, "VPN отключён.")
    )
    val status: LiveData<TunnelServiceStatus> = mutableStatus

    fun publish(status: TunnelServiceStatus) {
        mutableStatus.postValue(status)
    }
}
