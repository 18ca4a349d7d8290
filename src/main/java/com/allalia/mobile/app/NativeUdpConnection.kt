package com.allalia.mobile.app

/**
 * One UDP flow through a relay's association. The flow id ties the relay's answers to this flow;
 * entryActionOverride is the hop mode the entry is asked for, null for the exit.
 */
internal class NativeUdpConnection(
    private val association: NativeUdpAssociation,
    private val flowId: String,
    private val host: String,
    private val port: Int,
    private val entryActionOverride: String?,
    private val onResponse: (ByteArray) -> Unit,
) : UdpConnection {
    override fun start() {
        association.register(flowId, onResponse)
    }

    override fun send(payload: ByteArray) {
        association.send(flowId, host, port, entryActionOverride, payload)
    }

    override fun close() {
        association.unregister(flowId)
    }
}
