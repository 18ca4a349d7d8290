/*
 * Runs a local SOCKS5 proxy on an ephemeral port and forwards each client's traffic through the
 * chosen route. For each accepted client it does a no-auth handshake and parses one request, then
 * picks a route: the fixed constructor route, or RoutePolicy per target host. CONNECT opens one
 * upstream stream (a protected direct socket, a stream from the shared entry mux pool, or an exit
 * relay stream) and pipes bytes both ways until either side ends. UDP ASSOCIATE binds a datagram
 * socket for that control connection and keeps one upstream UDP connection per client source and
 * target, pruned after an idle TTL; relay-backed connections share one NativeUdpAssociation per
 * relay endpoint, token and session. The running flag guards start and stop, and stop closes the
 * listener, mux pool, associations and client sockets.
 */
package com.allalia.mobile.app

import com.allalia.mobile.ImportedConnectionProfile
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * protectSocket and protectDatagramSocket are called on every outbound socket opened here and are
 * also handed to the mux pool, the relay transport and the UDP connections.
 */
class AllaLiaLocalSocksServer(
    private val name: String,
    private val route: RouteAction?,
    private val profile: ImportedConnectionProfile,
    private val entrySessionId: String,
    private val exitSessionId: String?,
    private val protectSocket: (Socket) -> Unit,
    private val protectDatagramSocket: (DatagramSocket) -> Unit,
) {
    /**
     * The cached pool runs the accept loop, one handler per client, two pipe tasks per CONNECT and
     * one udpLoop per UDP associate, so thread count grows with live connections.
     */
    private val executor = Executors.newCachedThreadPool()
    private val running = AtomicBoolean(false)
    /**
     * Shared by every UDP associate session on this server, so flows to the same relay endpoint,
     * token and session reuse one association; entries are closed only in stop.
     */
    private val udpAssociations = ConcurrentHashMap<NativeUdpAssociationKey, NativeUdpAssociation>()
    /**
     * Number of UDP log lines still allowed; see logUdp.
     */
    private val udpLogBudget = AtomicInteger(24)
    /**
     * Source of the per-flow counter in socksUdpFlowId.
     */
    private val udpFlowCounter = AtomicInteger(0)
    /**
     * Holds every accepted client socket so stop can close them; each handler task removes its
     * client after handleClient returns.
     */
    private val clients = ConcurrentHashMap.newKeySet<Socket>()

    /**
     * Volatile so the lock-free fast path in entryMuxPool sees a pool published by another thread.
     */
    @Volatile
    private var muxPool: AndroidMuxStreamPool? = null

    private var serverSocket: ServerSocket? = null

    /**
     * Reads 0 before start and after stop, because stop nulls serverSocket.
     */
    val listenPort: Int
        get() = serverSocket?.localPort ?: 0

    val listenHost: String = ""

    /**
     * compareAndSet makes a repeated start return the current port instead of binding a second
     * listener. Port 0 lets the OS pick a free port; 128 is the accept backlog.
     */
    fun start(): Int {
        if (!running.compareAndSet(false, true)) {
            return listenPort
        }

        val socket = ServerSocket(0, 128, InetAddress.getByName(listenHost))
        socket.reuseAddress = true
        serverSocket = socket
        // The accept loop runs on the pool so start returns at once with the bound port.
        executor.execute { acceptLoop(socket) }
        MobileDiagnosticLog.info("local_socks_started name=$name route=${route ?: "AUTO"} port=${socket.localPort}")
        return socket.localPort
    }

    /**
     * Only the call that flips running from true to false does the teardown, so repeated stops are
     * no-ops.
     */
    fun stop() {
        if (!running.compareAndSet(true, false)) {
            return
        }

        // Closing the listener makes the blocked accept throw, which ends acceptLoop.
        runCatching { serverSocket?.close() }
        serverSocket = null
        runCatching { muxPool?.close() }
        muxPool = null
        udpAssociations.values.forEach { it.close() }
        udpAssociations.clear()
        // Closing each client ends its blocked reads, and with them its upstream and UDP session.
        clients.forEach { runCatching { it.close() } }
        // shutdownNow interrupts pool threads; pipe and UDP loops also see running as false on
        // their next iteration.
        executor.shutdownNow()
        MobileDiagnosticLog.info("local_socks_stopped name=$name")
    }

    /**
     * The loop exits on the first accept failure, which is how a closed listener ends it.
     */
    private fun acceptLoop(server: ServerSocket) {
        while (running.get()) {
            val client = try {
                server.accept()
            } catch (_: Exception) {
                break
            }

            // The client is registered before its task is queued, so stop can close it even if the
            // handler has not started yet.
            clients += client
            executor.execute {
                handleClient(client)
                clients -= client
            }
        }
    }

    /**
     * Handles one client: greeting, request, route choice, then either UDP associate or CONNECT.
     * client.use closes the socket on every path, and any exception, including a truncated stream
     * from readFully, is logged here and not rethrown.
     */
    private fun handleClient(client: Socket) {
        client.use { socket ->
            try {
                socket.tcpNoDelay = true
                // Buffer sizes are best effort; a rejected size is ignored.
                runCatching { socket.receiveBufferSize = SOCKET_BUFFER_SIZE }
                runCatching { socket.sendBufferSize = SOCKET_BUFFER_SIZE }
                val input = socket.getInputStream()
                val output = socket.getOutputStream()

                // A bad version or empty method list closes the connection without any reply.
                if (!readGreeting(input, output)) {
                    return
                }

                // A null request means a wrong version or an unknown address type, and gets a
                // general-failure reply.
                val request = readConnectRequest(input)
                if (request == null) {
                    writeReply(output, SOCKS_REPLY_GENERAL_FAILURE)
                    return
                }

                // The route is chosen before the command is checked, so even unsupported commands
                // are logged with a route.
                val selectedRoute = selectRoute(request.host)
                MobileDiagnosticLog.info(
                    "local_socks_request name=$name route=$selectedRoute command=${request.command} target=${request.host}:${request.port}",
                )

                // Blocks here for the whole life of the association and returns when the control
                // connection ends.
                if (request.command == SOCKS_CMD_UDP_ASSOCIATE) {
                    handleUdpAssociate(socket, input, output)
                    return
                }

                if (request.command != SOCKS_CMD_CONNECT) {
                    writeReply(output, SOCKS_REPLY_COMMAND_NOT_SUPPORTED)
                    return
                }

                // If opening fails (connect timeout, missing exit session), the exception reaches
                // the outer catch and the client is closed without a SOCKS reply.
                val upstream = openUpstream(
                    host = request.host,
                    port = request.port,
                    selectedRoute = selectedRoute,
                )

                try {
                    MobileDiagnosticLog.info(
                        "local_socks_upstream_opened name=$name route=$selectedRoute target=${request.host}:${request.port}",
                    )
                    // Success is reported only after the upstream is open, so the client never
                    // sends data before a path exists.
                    writeReply(output, SOCKS_REPLY_SUCCEEDED)
                    pipeBidirectional(socket, upstream)
                } finally {
                    // Runs even if piping throws, so the upstream is released on every path.
                    upstream.close()
                }
            } catch (exc: Exception) {
                MobileDiagnosticLog.warn("local_socks_client_failed name=$name error=${exc.message ?: exc.javaClass.simpleName}")
            }
        }
    }

    /**
     * Reads VER and NMETHODS, reads and discards the method list, and always answers no-auth.
     * Example: 05 01 00 gets 05 00. At end of stream read returns -1, so a closed stream fails the
     * methodCount check.
     */
    private fun readGreeting(input: InputStream, output: OutputStream): Boolean {
        val version = input.read()
        val methodCount = input.read()
        if (version != SOCKS_VERSION || methodCount <= 0) {
            return false
        }

        val methods = ByteArray(methodCount)
        readFully(input, methods)
        output.write(byteArrayOf(SOCKS_VERSION.toByte(), SOCKS_AUTH_NONE.toByte()))
        output.flush()
        return true
    }

    /**
     * Reads the 4-byte head VER CMD RSV ATYP, ignoring RSV, then the address and a big-endian
     * port. Example: 05 01 00 03 0B followed by 11 domain bytes and 01 BB yields command 1 to that
     * domain, port 0x01BB = 443.
     */
    private fun readConnectRequest(input: InputStream): SocksRequest? {
        val head = ByteArray(4)
        readFully(input, head)
        if ((head[0].toInt() and 0xFF) != SOCKS_VERSION) {
            return null
        }

        val command = head[1].toInt() and 0xFF

        val host = when (head[3].toInt() and 0xFF) {
            SOCKS_ATYP_IPV4 -> {
                val address = ByteArray(4)
                readFully(input, address)
                // getByAddress on raw bytes does no lookup; this only formats the address as text.
                InetAddress.getByAddress(address).hostAddress ?: return null
            }

            SOCKS_ATYP_DOMAIN -> {
                val domainSize = input.read()
                if (domainSize <= 0) {
                    return null
                }
                val domain = ByteArray(domainSize)
                readFully(input, domain)
                // The domain stays unresolved here; resolution happens later when the upstream is
                // opened.
                String(domain, Charsets.UTF_8)
            }

            SOCKS_ATYP_IPV6 -> {
                val address = ByteArray(16)
                readFully(input, address)
                InetAddress.getByAddress(address).hostAddress ?: return null
            }

            else -> return null
        }

        val portBytes = ByteArray(2)
        readFully(input, portBytes)
        val port = ((portBytes[0].toInt() and 0xFF) shl 8) or (portBytes[1].toInt() and 0xFF)
        return SocksRequest(command = command, host = host, port = port)
    }

    /**
     * A route given to the constructor overrides the policy; otherwise RoutePolicy receives the
     * host in both arguments.
     */
    private fun selectRoute(host: String): RouteAction {
        return route ?: RoutePolicy.determineRoute(host, host)
    }

    /**
     * Maps the route to a StreamConnection whose input, output and close are used uniformly by
     * pipeBidirectional.
     */
    private fun openUpstream(
        host: String,
        port: Int,
        selectedRoute: RouteAction,
    ): StreamConnection {
        return when (selectedRoute) {
            RouteAction.DIRECT -> {
                val directSocket = Socket()
                // Protection and buffer sizes are applied while the socket is still unconnected,
                // before connect.
                protectSocket(directSocket)
                runCatching { directSocket.receiveBufferSize = SOCKET_BUFFER_SIZE }
                runCatching { directSocket.sendBufferSize = SOCKET_BUFFER_SIZE }
                // Waits at most CONNECT_TIMEOUT_MS (5 s) for the TCP connect; a domain host is
                // resolved by InetSocketAddress here.
                directSocket.connect(InetSocketAddress(host, port), CONNECT_TIMEOUT_MS)
                directSocket.tcpNoDelay = true
                directSocket.asStreamConnection()
            }

            RouteAction.RU_SINGLE -> {
                // Single and double hop share the same entry pool and differ only in the hopMode
                // passed per stream.
                entryMuxPool().openStream(host, port, hopMode = "single")
            }

            RouteAction.FOREIGN_DOUBLE -> {
                entryMuxPool().openStream(host, port, hopMode = "")
            }

            RouteAction.FOREIGN_SINGLE -> {
                // Without an exit session this throws, and handleClient logs and closes the
                // client.
                val sessionId = exitSessionId ?: error("Direct exit session is unavailable.")
                val exitSocket = AndroidRelayTransport.openExitStream(
                    profile = profile,
                    sessionId = sessionId,
                    targetHost = host,
                    targetPort = port,
                    protectSocket = protectSocket,
                ).also { socket ->
                    socket.tcpNoDelay = true
                    runCatching { socket.receiveBufferSize = SOCKET_BUFFER_SIZE }
                    runCatching { socket.sendBufferSize = SOCKET_BUFFER_SIZE }
                }
                exitSocket.asStreamConnection()
            }
        }
    }

    /**
     * Lazily creates one pool per server with double-checked locking: the volatile read skips the
     * lock once the pool exists, and the re-check inside the lock stops two threads creating two
     * pools.
     */
    private fun entryMuxPool(): AndroidMuxStreamPool {
        muxPool?.let { return it }
        return synchronized(this) {
            muxPool ?: AndroidMuxStreamPool(profile, entrySessionId, protectSocket).also {
                muxPool = it
            }
        }
    }

    /**
     * Binds a UDP socket on an ephemeral port, reports its port in the reply, starts udpLoop, then
     * reads and discards control bytes until EOF or error. The address and port in the client's
     * request are not used; replies go to whatever address each datagram came from.
     */
    private fun handleUdpAssociate(controlSocket: Socket, controlInput: InputStream, output: OutputStream) {
        val udpSocket = DatagramSocket(0, InetAddress.getByName(listenHost))
        protectDatagramSocket(udpSocket)
        runCatching { udpSocket.receiveBufferSize = SOCKET_BUFFER_SIZE }
        runCatching { udpSocket.sendBufferSize = SOCKET_BUFFER_SIZE }

        // Flows are local to this association and are closed with it, unlike the shared native
        // associations.
        val udpFlows = ConcurrentHashMap<SocksUdpFlowKey, SocksUdpFlow>()
        val udpRunning = AtomicBoolean(true)
        writeReply(
            output,
            SOCKS_REPLY_SUCCEEDED,
            InetAddress.getByName(listenHost),
            udpSocket.localPort,
        )
        MobileDiagnosticLog.info("local_socks_udp_associate name=$name route=${route ?: "AUTO"} port=${udpSocket.localPort}")

        executor.execute {
            udpLoop(udpSocket, udpRunning, udpFlows)
        }

        try {
            // Control-connection bytes are only read to detect its end; their content is
            // discarded.
            val buffer = ByteArray(128)
            while (running.get() && udpRunning.get()) {
                val read = controlInput.read(buffer)
                if (read < 0) {
                    break
                }
            }
        } catch (_: Exception) {
            // A SOCKS5 UDP ASSOCIATE is tied to the control TCP connection lifetime.
        } finally {
            // The flag is cleared first and the socket closed next, so a receive blocked in
            // udpLoop throws SocketException and the loop exits before flows are closed.
            udpRunning.set(false)
            runCatching { udpSocket.close() }
            udpFlows.values.forEach { it.close() }
            udpFlows.clear()
            runCatching { controlSocket.close() }
            MobileDiagnosticLog.info("local_socks_udp_associate_closed name=$name route=${route ?: "AUTO"}")
        }
    }

    /**
     * Reads SOCKS UDP datagrams, finds or creates the flow for each client source and target, and
     * forwards the payload. The receive buffer is reused safely because parsing copies the payload
     * out.
     */
    private fun udpLoop(
        udpSocket: DatagramSocket,
        udpRunning: AtomicBoolean,
        udpFlows: ConcurrentHashMap<SocksUdpFlowKey, SocksUdpFlow>,
    ) {
        val packetBuffer = ByteArray(65_535)
        while (running.get() && udpRunning.get() && !udpSocket.isClosed) {
            try {
                // Pruning runs once per loop iteration, so idle flows are removed only when
                // another datagram or error arrives, or at teardown.
                pruneUdpFlows(udpFlows)
                val packet = DatagramPacket(packetBuffer, packetBuffer.size)
                udpSocket.receive(packet)
                val clientAddress = InetSocketAddress(packet.address, packet.port)
                // Malformed or fragmented datagrams are dropped silently.
                val datagram = parseSocksUdpDatagram(packet.data, packet.offset, packet.length) ?: continue
                // Each client source address and port paired with each target gets its own
                // upstream connection.
                val flowKey = SocksUdpFlowKey(
                    clientHost = clientAddress.address?.hostAddress ?: clientAddress.hostString,
                    clientPort = clientAddress.port,
                    targetHost = datagram.host,
                    targetPort = datagram.port,
                )
                // Only this loop's thread adds flows, so at most one connection is opened per key.
                val flow = udpFlows.getOrPut(flowKey) {
                    val selectedRoute = selectRoute(datagram.host)
                    val connection = openUdpConnection(
                        host = datagram.host,
                        port = datagram.port,
                        selectedRoute = selectedRoute,
                        onResponse = { payload ->
                            val reply = encodeSocksUdpDatagram(datagram.host, datagram.port, payload)
                            if (reply.isNotEmpty()) {
                                runCatching {
                                    // Send errors toward the client are ignored so one failed
                                    // reply does not affect the flow.
                                    udpSocket.send(DatagramPacket(reply, reply.size, clientAddress))
                                }
                            }
                        },
                    )
                    connection.start()
                    SocksUdpFlow(
                        route = selectedRoute,
                        connection = connection,
                    )
                }
                // lastSeen is refreshed after each forwarded datagram, which keeps the flow from
                // being pruned.
                flow.connection.send(datagram.payload)
                flow.lastSeen = System.currentTimeMillis()
                logUdp("local_socks_udp_request name=$name route=${flow.route} target=${datagram.host}:${datagram.port} bytes=${datagram.payload.size}")
            } catch (_: SocketException) {
                break
            } catch (exc: Exception) {
                logUdp("local_socks_udp_failed name=$name error=${exc.message ?: exc.javaClass.simpleName}")
            }
        }
    }

    /**
     * DIRECT uses its own protected datagram socket. Entry routes share the association for the
     * entry data host, clientToken and entrySessionId and differ in entryActionOverride ("single"
     * or ""). FOREIGN_SINGLE uses the exit host with exitClientToken and a null override.
     */
    private fun openUdpConnection(
        host: String,
        port: Int,
        selectedRoute: RouteAction,
        onResponse: (ByteArray) -> Unit,
    ): UdpConnection {
        return when (selectedRoute) {
            RouteAction.DIRECT -> DirectUdpConnection(host, port, protectDatagramSocket, onResponse)
            RouteAction.RU_SINGLE -> NativeUdpConnection(
                association = nativeUdpAssociation(profile.entry.dataHost, profile.entry.dataPort, profile.clientToken, entrySessionId),
                flowId = socksUdpFlowId(host, port),
                host = host,
                port = port,
                entryActionOverride = "single",
                onResponse = onResponse,
            )
            RouteAction.FOREIGN_DOUBLE -> NativeUdpConnection(
                association = nativeUdpAssociation(profile.entry.dataHost, profile.entry.dataPort, profile.clientToken, entrySessionId),
                flowId = socksUdpFlowId(host, port),
                host = host,
                port = port,
                entryActionOverride = "",
                onResponse = onResponse,
            )
            RouteAction.FOREIGN_SINGLE -> {
                // A missing session or token throws inside getOrPut, so udpLoop logs it, no flow
                // is stored, and the next datagram tries again.
                val sessionId = exitSessionId ?: error("Direct exit session is unavailable.")
                val token = profile.exitClientToken ?: error("exit_client_token is missing.")
                NativeUdpConnection(
                    association = nativeUdpAssociation(profile.exit.dataHost, profile.exit.dataPort, token, sessionId),
                    flowId = socksUdpFlowId(host, port),
                    host = host,
                    port = port,
                    entryActionOverride = null,
                    onResponse = onResponse,
                )
            }
        }
    }

    /**
     * Returns the cached association for this key or creates and starts one. If another thread
     * stored one first, putIfAbsent returns it, and the newly started association is closed and
     * the stored one returned.
     */
    private fun nativeUdpAssociation(
        relayHost: String,
        relayPort: Int,
        token: String,
        sessionId: String,
    ): NativeUdpAssociation {
        val key = NativeUdpAssociationKey(relayHost, relayPort, token, sessionId)
        udpAssociations[key]?.let { return it }
        val created = NativeUdpAssociation(
            relayHost = relayHost,
            relayPort = relayPort,
            clientToken = token,
            sessionId = sessionId,
            protectDatagramSocket = protectDatagramSocket,
        )
        created.start()
        return udpAssociations.putIfAbsent(key, created)?.also { created.close() } ?: created
    }

    private fun parseSocksUdpDatagram(bytes: ByteArray, offset: Int, length: Int): SocksUdpRequest? {
        if (length < 10) {
            return null
        }
        if (bytes[offset].toInt() != 0 || bytes[offset + 1].toInt() != 0) {
            return null
        }
        if ((bytes[offset + 2].toInt() and 0xFF) != 0) {
            return null // Fragmented SOCKS5 UDP packets are not supported.
        }

        val atyp = bytes[offset + 3].toInt() and 0xFF
        var cursor = offset + 4
        val end = offset + length
        val host = when (atyp) {
            SOCKS_ATYP_IPV4 -> {
                // Checks room for the 4 address bytes plus the 2 port bytes before copying.
                if (cursor + 6 > end) return null
                val address = bytes.copyOfRange(cursor, cursor + 4)
                cursor += 4
                InetAddress.getByAddress(address).hostAddress ?: return null
            }

            SOCKS_ATYP_DOMAIN -> {
                if (cursor >= end) return null
                val domainSize = bytes[cursor].toInt() and 0xFF
                cursor += 1
                // The domain and the 2 port bytes must fit before end, and a zero-length domain is
                // rejected.
                if (domainSize <= 0 || cursor + domainSize + 2 > end) return null
                String(bytes, cursor, domainSize, Charsets.UTF_8).also {
                    cursor += domainSize
                }
            }

            SOCKS_ATYP_IPV6 -> {
                if (cursor + 18 > end) return null
                val address = bytes.copyOfRange(cursor, cursor + 16)
                cursor += 16
                InetAddress.getByAddress(address).hostAddress ?: return null
            }

            else -> return null
        }

        if (cursor + 2 > end) return null
        val port = ((bytes[cursor].toInt() and 0xFF) shl 8) or (bytes[cursor + 1].toInt() and 0xFF)
        cursor += 2
        return SocksUdpRequest(
            host = host,
            port = port,
            payload = bytes.copyOfRange(cursor, end),
        )
    }

    private fun encodeSocksUdpDatagram(host: String, port: Int, payload: ByteArray): ByteArray {
        val address = runCatching { InetAddress.getByName(host) }.getOrNull()
        val output = ByteArrayOutputStream()
        output.write(byteArrayOf(0, 0, 0))
        if (address != null && address.address.size == 4) {
            output.write(SOCKS_ATYP_IPV4)
            output.write(address.address)
        } else if (address != null && address.address.size == 16) {
            output.write(SOCKS_ATYP_IPV6)
            output.write(address.address)
        } else {
            val raw = host.toByteArray(Charsets.UTF_8)
            // The length field is one byte, so a longer name cannot be framed and the empty array
            // tells the caller to skip sending.
            if (raw.size > 255) return byteArrayOf()
            output.write(SOCKS_ATYP_DOMAIN)
            output.write(raw.size)
            output.write(raw)
        }
        output.write((port ushr 8) and 0xFF)
        output.write(port and 0xFF)
        output.write(payload)
        return output.toByteArray()
    }

    /**
     * filterValues takes a snapshot of flows idle longer than UDP_FLOW_TTL_MS (120 s); remove
     * returns a flow only if it is still mapped, so each flow is closed once.
     */
    private fun pruneUdpFlows(udpFlows: ConcurrentHashMap<SocksUdpFlowKey, SocksUdpFlow>) {
        val now = System.currentTimeMillis()
        val expired = udpFlows.filterValues { now - it.lastSeen > UDP_FLOW_TTL_MS }
        expired.keys.forEach { key -> udpFlows.remove(key)?.close() }
    }

    private fun socksUdpFlowId(host: String, port: Int): String {
        // Masking with Int.MAX_VALUE keeps the counter non-negative after it wraps, so its base-36
        // form never has a minus sign. Example: counter 35 gives "z".
        val next = udpFlowCounter.incrementAndGet() and Int.MAX_VALUE
        return "${System.currentTimeMillis().toString(36)}-${next.toString(36)}"
    }

    /**
     * Only the first 24 calls log; the budget keeps falling and is never reset, so later UDP
     * messages are dropped for this server's lifetime.
     */
    private fun logUdp(message: String) {
        if (udpLogBudget.getAndDecrement() > 0) {
            MobileDiagnosticLog.info(message)
        }
    }

    /**
     * Writes a 10-byte reply: VER, REP, RSV, ATYP IPv4, 4 address bytes and a big-endian port. A
     * bind address that is not 4 bytes is written as 0.0.0.0. Example: port 50000 is written as C3
     * 50.
     */
    private fun writeReply(
        output: OutputStream,
        reply: Int,
        bindAddress: InetAddress = InetAddress.getByName("0.0.0.0"),
        bindPort: Int = 0,
    ) {
        val address = bindAddress.address.takeIf { it.size == 4 } ?: byteArrayOf(0, 0, 0, 0)
        output.write(
            byteArrayOf(
                SOCKS_VERSION.toByte(),
                reply.toByte(),
                0,
                SOCKS_ATYP_IPV4.toByte(),
            ) + address + byteArrayOf(
                ((bindPort ushr 8) and 0xFF).toByte(),
                (bindPort and 0xFF).toByte(),
            ),
        )
        output.flush()
    }

    /**
     * Starts one copy task per direction and blocks the handler until both finish. Whichever
     * direction ends first closes both sides, which makes the other side's blocked read fail, so
     * the latch reaches zero.
     */
    private fun pipeBidirectional(socket: Socket, upstream: StreamConnection) {
        val latch = CountDownLatch(2)
        val clientInput = socket.getInputStream()
        val clientOutput = socket.getOutputStream()

        fun closeBoth() {
            runCatching { socket.close() }
            upstream.close()
        }

        executor.execute {
            pipe(clientInput, upstream.output, ::closeBoth, latch)
        }
        executor.execute {
            pipe(upstream.input, clientOutput, ::closeBoth, latch)
        }

        latch.await()
    }

    /**
     * Copies until end of stream, an error or server stop; running is checked only between reads,
     * so a blocked read ends only when closeBoth or stop closes the socket.
     */
    private fun pipe(
        input: InputStream,
        output: OutputStream,
        closeBoth: () -> Unit,
        latch: CountDownLatch,
    ) {
        try {
            val buffer = ByteArray(STREAM_BUFFER_SIZE)
            while (running.get()) {
                val read = input.read(buffer)
                if (read <= 0) {
                    break
                }
                output.write(buffer, 0, read)
            }
            output.flush()
        } catch (_: Exception) {
        } finally {
            // Called by both directions, so closeBoth runs twice per connection; its calls are
            // wrapped so repeated closes raise nothing.
            runCatching { closeBoth() }
            latch.countDown()
        }
    }

    /**
     * Wraps a connected socket's streams; its close swallows errors so callers can close more than
     * once.
     */
    private fun Socket.asStreamConnection(): StreamConnection {
        return StreamConnection(
            input = getInputStream(),
            output = getOutputStream(),
            close = { runCatching { close() } },
        )
    }

    /**
     * A single read may return fewer bytes than asked, so this loops until the buffer is full; end
     * of stream throws, and handleClient catches it.
     */
    private fun readFully(input: InputStream, buffer: ByteArray) {
        var offset = 0
        while (offset < buffer.size) {
            val read = input.read(buffer, offset, buffer.size - offset)
            if (read < 0) {
                throw IllegalStateException("SOCKS stream closed.")
            }
            offset += read
        }
    }

    private data class SocksRequest(
        val command: Int,
        val host: String,
        val port: Int,
    )

    private data class SocksUdpRequest(
        val host: String,
        val port: Int,
        val payload: ByteArray,
    )

    private data class SocksUdpFlowKey(
        val clientHost: String,
        val clientPort: Int,
        val targetHost: String,
        val targetPort: Int,
    )

    /**
     * lastSeen starts at creation time, is refreshed per forwarded datagram and is compared with
     * UDP_FLOW_TTL_MS in pruneUdpFlows.
     */
    private data class SocksUdpFlow(
        val route: RouteAction,
        val connection: UdpConnection,
        @Volatile var lastSeen: Long = System.currentTimeMillis(),
    ) {
        fun close() {
            connection.close()
        }
    }

    /**
     * SOCKS5 protocol values, the per-direction copy buffer (64 KiB), the requested kernel socket
     * buffer (1 MiB), the TCP connect timeout and the UDP flow idle limit.
     */
    companion object {
        private const val SOCKS_VERSION = 0x05
        private const val SOCKS_AUTH_NONE = 0x00
        private const val SOCKS_CMD_CONNECT = 0x01
        private const val SOCKS_CMD_UDP_ASSOCIATE = 0x03
        private const val SOCKS_ATYP_IPV4 = 0x01
        private const val SOCKS_ATYP_DOMAIN = 0x03
        private const val SOCKS_ATYP_IPV6 = 0x04
        private const val SOCKS_REPLY_SUCCEEDED = 0x00
        private const val SOCKS_REPLY_GENERAL_FAILURE = 0x01
        private const val SOCKS_REPLY_COMMAND_NOT_SUPPORTED = 0x07
        private const val STREAM_BUFFER_SIZE = 64 * 1024
        private const val SOCKET_BUFFER_SIZE = 1_048_576
        private const val CONNECT_TIMEOUT_MS = 5_000
        private const val UDP_FLOW_TTL_MS = 120_000L
    }
}
