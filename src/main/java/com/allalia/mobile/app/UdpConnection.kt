/*
 * Contract for a connection that is started, given payloads to send, then closed. The @Throws
 * lists make Java callers handle these checked exceptions: start may fail with a SocketException,
 * and send may fail with I/O, cipher setup, padding, block size or JSON errors.
 */
package com.allalia.mobile.app

import java.io.IOException
import java.net.SocketException
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException
import org.json.JSONException

interface UdpConnection {
    @Throws(SocketException::class)
    fun start()

    @Throws(
        IOException::class,
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class,
        JSONException::class,
    )
    fun send(payload: ByteArray)

    fun close()
}
