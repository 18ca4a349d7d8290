/*
 * Holds one TCP flow's sequence counters and attached connection; close closes only that
 * connection's stream and does nothing when none is set.
 */
package com.allalia.mobile.app

import java.io.IOException

private data class TcpFlow(
    val key: FlowKey,
    val streamId: String,
    var clientNextSeq: Long,
    var serverSeq: Long,
    var opened: Boolean = false,
    var connection: TcpConnection? = null
) {
    @Throws(IOException::class)
    fun close() {
        connection?.closeStream()
    }
}
