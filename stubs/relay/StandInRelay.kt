/*
 * A stand-in for the relay servers (entry and exit) that connection codes point at; the real ones
 * can't be had here. One process plays both roles, each with a control port and a data port (TCP,
 * and UDP on the same number). It checks client tokens, hands out session ids, answers heartbeat
 * pings, serves MUX streams, exit streams and UDP flows by connecting to their targets, and relays
 * bytes both ways. With --mode it speaks TLS (from the keystore on its command line), the
 * WebSocket upgrade, or both, on every TCP port. Hop modes "single" and "" both go straight to
 * the target.
 *
 * Run (main class relay.StandInRelayKt): --entry-token T --exit-token T [--host 127.0.0.1]
 * [--mode plain|tls|websocket|ws+tls] [--keystore FILE --keystore-password PW]
 * [--entry-control-port N] [--entry-data-port N] [--exit-control-port N] [--exit-data-port N]
 * Port 0 (the default) takes a free port; the ports in use are printed.
 */
package relay

import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketAddress
import java.nio.ByteBuffer
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONObject

/**
 * Both relay roles; [start] binds them (port 0 takes a free port), [close] ends every socket and
 * returns once their threads, and so their ports, are free.
 */
class StandInRelay(
    private val entryToken: String,
    private val exitToken: String,
    private val mode: String = "plain",
    private val keystore: File? = null,
    private val keystorePassword: String = "",
    private val host: String = "127.0.0.1",
    private val ports: IntArray = IntArray(4),
) : Closeable {
    private val executor = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
    private val sockets = ConcurrentHashMap.newKeySet<Closeable>()
    private val random = SecureRandom()

    lateinit var entry: Role
        private set
    lateinit var exit: Role
        private set

    private val tls by lazy {
        val password = keystorePassword.toCharArray()
        val store = KeyStore.getInstance(keystore ?: error("--keystore is needed for $mode"), password)
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, password) }
        SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) }
    }

    fun start(): StandInRelay {
        entry = Role("entry", entryToken, ports[0], ports[1])
        exit = Role("exit", exitToken, ports[2], ports[3])
        return this
    }

    override fun close() {
        executor.shutdownNow()
        sockets.forEach { runCatching { it.close() } }
        // A thread still blocked in accept() or receive() holds its port until it wakes.
        executor.awaitTermination(10, TimeUnit.SECONDS)
    }

    /**
     * One relay: its sessions live as long as their control connections.
     */
    inner class Role(private val name: String, private val token: String, controlPortWanted: Int, dataPortWanted: Int) {
        private val sessions = ConcurrentHashMap.newKeySet<String>()
        private val key = SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(token.toByteArray()), "AES")
        private val control = listen(controlPortWanted)
        private val data = listen(dataPortWanted)
        private val udp = DatagramSocket(data.localPort, InetAddress.getByName(host)).also { sockets += it }
        private val udpFlows = ConcurrentHashMap<String, DatagramSocket>()
        val controlPort: Int get() = control.localPort
        val dataPort: Int get() = data.localPort

        init {
            serve(control, ::controlConnection)
            serve(data, ::dataConnection)
            executor.execute { udpLoop() }
        }

        private fun refused(): String = "$name relay rejected the access key."

        private fun controlConnection(input: InputStream, output: OutputStream) {
            val request = JSONObject(readLine(input) ?: return)
            if (request.optString("cmd") != "session" || request.optString("token") != token) {
                return writeLine(output, JSONObject().put("error", refused()))
            }
            val id = UUID.randomUUID().toString()
            sessions += id
            try {
                writeLine(output, JSONObject().put("session_id", id))
                while (true) {
                    val line = JSONObject(readLine(input) ?: break)
                    if (line.optString("cmd") == "ping") writeLine(output, JSONObject().put("cmd", "pong"))
                }
            } finally {
                sessions -= id
            }
        }

        private fun dataConnection(input: InputStream, output: OutputStream) {
            val request = JSONObject(readLine(input) ?: return)
            val refusal = when {
                request.optString("token") != token -> refused()
                request.optString("session_id") !in sessions -> "Unknown $name session."
                request.optString("cmd") !in setOf("mux", "connect") -> "Unknown command."
                else -> null
            }
            if (refusal != null) return writeLine(output, JSONObject().put("error", refusal))
            if (request.getString("cmd") == "mux") {
                writeLine(output, JSONObject().put("ok", true))
                return mux(input, output)
            }
            val target = try {
                dial(request.getString("target_host"), request.getInt("target_port"))
            } catch (error: Exception) {
                return writeLine(output, JSONObject().put("error", "connect failed: ${error.message}"))
            }
            writeLine(output, JSONObject().put("ok", true))
            executor.execute {
                runCatching { target.getInputStream().copyTo(output) }
                runCatching { output.close() }
            }
            runCatching { input.copyTo(target.getOutputStream()) }
            forget(target)
        }

        /**
         * Frames are a 4-byte stream id and a 4-byte length, then the payload; stream 0 carries
         * JSON lines: open → opened or error, close both ways.
         */
        private fun mux(input: InputStream, output: OutputStream) {
            val streams = ConcurrentHashMap<Int, Socket>()
            fun frame(sid: Int, payload: ByteArray) = synchronized(output) {
                output.write(ByteBuffer.allocate(8).putInt(sid).putInt(payload.size).array())
                output.write(payload)
                output.flush()
            }
            fun command(json: JSONObject) = runCatching { frame(0, "$json\n".toByteArray()) }
            try {
                val header = ByteArray(8)
                while (readFully(input, header)) {
                    val sid = ByteBuffer.wrap(header, 0, 4).int
                    val payload = ByteArray(ByteBuffer.wrap(header, 4, 4).int)
                    if (!readFully(input, payload)) break
                    if (sid != 0) {
                        streams[sid]?.let { runCatching { it.getOutputStream().write(payload) } }
                        continue
                    }
                    String(payload).split('\n').filter { it.isNotBlank() }.map(::JSONObject).forEach { json ->
                        val id = json.optInt("sid")
                        when (json.optString("cmd")) {
                            "close" -> streams[id]?.let { runCatching { it.shutdownOutput() } }
                            "open" -> executor.execute {
                                val target = try {
                                    dial(json.getString("target_host"), json.getInt("target_port"))
                                } catch (error: Exception) {
                                    command(JSONObject().put("cmd", "error").put("sid", id).put("error", "connect failed: ${error.message}"))
                                    return@execute
                                }
                                streams[id] = target
                                command(JSONObject().put("cmd", "opened").put("sid", id))
                                val buffer = ByteArray(16 * 1024)
                                runCatching {
                                    while (true) {
                                        val read = target.getInputStream().read(buffer)
                                        if (read < 0) break
                                        frame(id, buffer.copyOf(read))
                                    }
                                }
                                streams.remove(id)
                                forget(target)
                                command(JSONObject().put("cmd", "close").put("sid", id))
                            }
                        }
                    }
                }
            } finally {
                streams.values.forEach(::forget)
            }
        }

        private fun udpLoop() {
            val buffer = ByteArray(65535)
            while (!udp.isClosed) {
                try {
                    val packet = DatagramPacket(buffer, buffer.size)
                    udp.receive(packet)
                    val cipher = cipher(Cipher.DECRYPT_MODE, buffer.copyOf(12))
                    val message = JSONObject(String(cipher.doFinal(buffer, 12, packet.length - 12)))
                    if (message.optString("session_id") !in sessions) continue
                    val flowId = message.getString("flow_id")
                    val client = packet.socketAddress
                    val target = udpFlows.getOrPut("$client/$flowId") {
                        udpFlow(client, flowId, message.getString("target_host"), message.getInt("target_port"))
                    }
                    val payload = Base64.getDecoder().decode(message.getString("payload"))
                    target.send(DatagramPacket(payload, payload.size))
                } catch (_: Exception) {
                    // A datagram that does not open under the key, or names no live session, is dropped.
                }
            }
        }

        /**
         * A flow idle for two minutes is dropped.
         */
        private fun udpFlow(client: SocketAddress, flowId: String, targetHost: String, targetPort: Int): DatagramSocket {
            val target = DatagramSocket().apply {
                connect(InetSocketAddress(targetHost, targetPort))
                soTimeout = 120_000
            }
            sockets += target
            executor.execute {
                val buffer = ByteArray(65535)
                runCatching {
                    while (true) {
                        val packet = DatagramPacket(buffer, buffer.size)
                        target.receive(packet)
                        val answer = JSONObject().put("flow_id", flowId)
                            .put("payload", Base64.getEncoder().encodeToString(buffer.copyOf(packet.length)))
                        val nonce = ByteArray(12).also { random.nextBytes(it) }
                        val sealed = nonce + cipher(Cipher.ENCRYPT_MODE, nonce).doFinal(answer.toString().toByteArray())
                        udp.send(DatagramPacket(sealed, sealed.size, client))
                    }
                }
                udpFlows.remove("$client/$flowId")
                forget(target)
            }
            return target
        }

        private fun cipher(mode: Int, nonce: ByteArray): Cipher =
            Cipher.getInstance("AES/GCM/NoPadding").apply { init(mode, key, GCMParameterSpec(128, nonce)) }
    }

    private fun listen(port: Int): ServerSocket {
        val address = InetAddress.getByName(host)
        val server = if (mode == "tls" || mode == "ws+tls") {
            tls.serverSocketFactory.createServerSocket(port, 50, address)
        } else {
            ServerSocket(port, 50, address)
        }
        sockets += server
        return server
    }

    /**
     * Each accepted connection gets its own thread; with websocket modes it first answers the
     * upgrade with 101, after which the bytes go as they are.
     */
    private fun serve(server: ServerSocket, handle: (InputStream, OutputStream) -> Unit) {
        executor.execute {
            while (!server.isClosed) {
                val client = runCatching { server.accept() }.getOrNull() ?: break
                sockets += client
                runCatching {
                    executor.execute {
                        runCatching {
                            val input = client.getInputStream()
                            if (mode == "websocket" || mode == "ws+tls") upgrade(input, client.getOutputStream())
                            handle(input, client.getOutputStream())
                        }
                        forget(client)
                    }
                }.onFailure { forget(client) }
            }
        }
    }

    private fun upgrade(input: InputStream, output: OutputStream) {
        val request = readLine(input).orEmpty()
        val headers = generateSequence { readLine(input)?.takeIf { it.isNotEmpty() } }.toList()
        check(request.startsWith("GET ") && headers.any { it.equals("upgrade: websocket", ignoreCase = true) }) {
            "not a WebSocket upgrade"
        }
        output.write("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n\r\n".toByteArray())
        output.flush()
    }

    private fun dial(targetHost: String, targetPort: Int): Socket {
        val target = Socket()
        sockets += target
        try {
            target.connect(InetSocketAddress(targetHost, targetPort), 5_000)
        } catch (error: Exception) {
            forget(target)
            throw error
        }
        return target
    }

    private fun forget(socket: Closeable) {
        runCatching { socket.close() }
        sockets -= socket
    }

    private fun writeLine(output: OutputStream, json: JSONObject) {
        output.write("$json\n".toByteArray())
        output.flush()
    }

    private fun readLine(input: InputStream): String? {
        val line = ByteArrayOutputStream()
        while (true) {
            val next = input.read()
            if (next < 0) return if (line.size() == 0) null else line.toString("UTF-8")
            if (next == '\n'.code) return line.toString("UTF-8").trimEnd('\r')
            line.write(next)
        }
    }

    /**
     * False when the stream ends before the buffer is full.
     */
    private fun readFully(input: InputStream, buffer: ByteArray): Boolean {
        var offset = 0
        while (offset < buffer.size) {
            val read = input.read(buffer, offset, buffer.size - offset)
            if (read < 0) return false
            offset += read
        }
        return true
    }
}

fun main(args: Array<String>) {
    val flags = args.toList().chunked(2).associate { it[0].removePrefix("--") to it.getOrElse(1) { "" } }
    fun port(name: String) = flags[name]?.toInt() ?: 0
    val relay = StandInRelay(
        entryToken = flags["entry-token"] ?: error("--entry-token is required"),
        exitToken = flags["exit-token"] ?: error("--exit-token is required"),
        mode = flags["mode"] ?: "plain",
        keystore = flags["keystore"]?.let(::File),
        keystorePassword = flags["keystore-password"].orEmpty(),
        host = flags["host"] ?: "127.0.0.1",
        ports = intArrayOf(port("entry-control-port"), port("entry-data-port"), port("exit-control-port"), port("exit-data-port")),
    ).start()
    println("stand-in relay (${flags["mode"] ?: "plain"}) on ${flags["host"] ?: "127.0.0.1"}")
    println("entry control ${relay.entry.controlPort} data ${relay.entry.dataPort}")
    println("exit control ${relay.exit.controlPort} data ${relay.exit.dataPort}")
    Thread.currentThread().join()
}
