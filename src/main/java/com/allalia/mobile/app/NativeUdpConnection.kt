package com.allalia.mobile.app

// TEMPORARY compile stub, replaced by the Relay work.
internal class NativeUdpConnection(
    private val association: NativeUdpAssociation,
    private val flowId: String,
    private val host: String,
    private val port: Int,
    private val entryActionOverride: String?,
    private val onResponse: (ByteArray) -> Unit,
) : UdpConnection {
    override fun start() = Unit
    override fun send(payload: ByteArray) = Unit
    override fun close() = Unit
}
