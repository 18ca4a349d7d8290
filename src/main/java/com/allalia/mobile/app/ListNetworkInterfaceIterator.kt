package com.allalia.mobile.app

import io.nekohasekai.libbox.NetworkInterface
import io.nekohasekai.libbox.NetworkInterfaceIterator

/**
 * Hands a Kotlin list of interfaces to libbox as its iterator.
 */
class ListNetworkInterfaceIterator(values: List<NetworkInterface>) : NetworkInterfaceIterator {
    private val iterator = values.iterator()

    override fun hasNext(): Boolean = iterator.hasNext()

    override fun next(): NetworkInterface = iterator.next()
}
