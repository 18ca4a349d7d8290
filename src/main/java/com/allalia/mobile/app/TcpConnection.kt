/*
 * Contract for TCP connections that start, send byte payloads and close their stream, throwing
 * IOException.
 */
package com.allalia.mobile.app

import java.io.IOException

internal abstract class TcpConnection {
    abstract fun start()

    @Throws(IOException::class)
    abstract fun sendData(payload: ByteArray)

    @Throws(IOException::class)
    abstract fun closeStream()
}
