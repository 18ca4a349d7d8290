package com.allalia.mobile.app

import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketAddress
import java.net.URI
import java.security.KeyStore
import java.util.concurrent.TimeUnit
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.TrustManagerFactory
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue

/**
 * Stands in for the HTTPS IP echo services while open: every http(s) request goes to a local
 * proxy, and a CONNECT to a host of [answers] meets TLS under a certificate that names it, which
 * HTTPS trusts meanwhile, and gets that host's status and body. Other requests get 502.
 */
class IpEchoServices(vararg answers: Pair<String, Pair<Int, String>>) : Closeable {
    val answers = mutableMapOf(*answers)
    private val keystore = selfSignedKeystore(PASSWORD, this.answers.keys.toList())
    private val tls = SSLContext.getInstance("TLS").apply {
        val store = KeyStore.getInstance("PKCS12").apply { keystore.inputStream().use { load(it, PASSWORD.toCharArray()) } }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, PASSWORD.toCharArray()) }
        init(keys.keyManagers, TrustManagerFactory.getInstance("PKIX").apply { init(store) }.trustManagers, null)
    }
    private val proxy = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
    private val systemProxies = ProxySelector.getDefault()
    private val systemTls = HttpsURLConnection.getDefaultSSLSocketFactory()

    init {
        thread(isDaemon = true) {
            while (true) {
                val client = runCatching { proxy.accept() }.getOrNull() ?: break
                thread(isDaemon = true) { client.use { runCatching { serve(it) } } }
            }
        }
        ProxySelector.setDefault(object : ProxySelector() {
            override fun select(uri: URI) = listOf(Proxy(Proxy.Type.HTTP, proxy.localSocketAddress))
            override fun connectFailed(uri: URI, address: SocketAddress, error: IOException) = Unit
        })
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.socketFactory)
    }

    override fun close() {
        ProxySelector.setDefault(systemProxies)
        HttpsURLConnection.setDefaultSSLSocketFactory(systemTls)
        proxy.close()
        keystore.delete()
    }

    /** "CONNECT host:443 HTTP/1.1", then the request inside TLS. */
    private fun serve(client: Socket) {
        val host = head(client.getInputStream()).split(' ')[1].substringBefore(':')
        val (status, body) = answers[host] ?: return respond(client.getOutputStream(), 502, "")
        client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".toByteArray())
        val secure = tls.socketFactory.createSocket(client, host, client.port, false) as SSLSocket
        secure.useClientMode = false
        head(secure.inputStream)
        respond(secure.outputStream, status, body)
        secure.close()
    }

    private fun respond(output: OutputStream, status: Int, body: String) {
        val bytes = body.toByteArray()
        output.write("HTTP/1.1 $status Answer\r\nContent-Type: application/json\r\nContent-Length: ${bytes.size}\r\nConnection: close\r\n\r\n".toByteArray() + bytes)
        output.flush()
    }

    /** Reads a request head up to its blank line, byte by byte so nothing after it is taken; gives its first line. */
    private fun head(input: InputStream): String {
        val head = ByteArrayOutputStream()
        while (!head.toString().endsWith("\r\n\r\n")) head.write(input.read().also { check(it >= 0) })
        return head.toString().substringBefore("\r\n")
    }

    private companion object {
        const val PASSWORD = "echo-test"
    }
}

/** A self-signed key for [names], made by the JDK's keytool; it is both key and trust store. */
fun selfSignedKeystore(password: String, names: List<String>): File {
    val file = File.createTempFile("keys", ".p12").also { it.delete() }
    val process = ProcessBuilder(
        File(System.getProperty("java.home"), "bin/keytool").path, "-genkeypair", "-keystore", file.path,
        "-storetype", "PKCS12", "-storepass", password, "-keypass", password, "-alias", "key", "-keyalg", "EC",
        "-dname", "CN=${names.first()}", "-ext", "SAN=" + names.joinToString(",") { "dns:$it" }, "-validity", "2",
    ).redirectErrorStream(true).start()
    assertTrue(process.waitFor(60, TimeUnit.SECONDS))
    assertEquals(0, process.exitValue())
    return file
}
