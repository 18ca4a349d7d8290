/*
 * Carries many logical streams over one relay transport socket, using length-prefixed binary
 * frames. openStream connects lazily through ensureConnected, registers a MuxStream, sends an
 * "open" control line and blocks until the reader thread's handleControl marks the stream opened
 * or failed. One reader thread runs readLoop and hands each data frame to its stream's own
 * delivery thread, which fills a pipe the caller reads. Writes from every stream go through
 * sendFrame, which locks on the socket so one frame's header and payload stay together. close, or
 * a failed read, fails every stream still registered.
 */
package com.allalia.mobile.app

import com.allalia.mobile.ImportedConnectionProfile
import java.io.InputStream
import java.io.OutputStream
import java.io.PipedInputStream
import java.io.PipedOutputStream
import java.net.Socket
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONObject

/**
 * protectSocket is passed to the transport opener each time a new connection is made.
 */
internal class AndroidMuxStreamPool(
    private val profile: ImportedConnectionProfile,
    private val entrySessionId: String,
    private val protectSocket: (Socket) -> Unit
) {
    /**
     * Per-stream state: a latch for the open reply, an error slot, and a pipe whose write end
     * receives frames and whose read end becomes the connection's input.
     */
    private class MuxStream(
        private val sid: Int,
        private val pool: AndroidMuxStreamPool
    ) {
        /**
         * Counted down by either markOpened or fail, so awaitOpened returns true in both cases and
         * openError tells them apart.
         */
        private val opened = CountDownLatch(1)
        private val inputWriter = PipedOutputStream()
        private val input = PipedInputStream(inputWriter, STREAM_PIPE_SIZE)
        private val delivery = Executors.newSingleThreadExecutor()

        @Volatile
        var openError: String? = null

        fun awaitOpened(timeoutMs: Long): Boolean = opened.await(timeoutMs, TimeUnit.MILLISECONDS)

        fun markOpened() {
            opened.countDown()
        }

        /**
         * The stream's own delivery thread writes into the 1 MiB pipe and waits while it is full, so
         * a stream that is not read never stalls the single reader thread. Errors are swallowed.
         */
        fun receive(payload: ByteArray) {
            runCatching {
                delivery.submit {
                    inputWriter.write(payload)
                    inputWriter.flush()
                }
            }
        }

        /**
         * openError is set before the countdown so that a thread woken by the latch reads the
         * message.
         */
        fun fail(message: String) {
            openError = message
            opened.countDown()
            close()
        }

        /**
         * Closes only the writer end, after the bytes already received, so they stay readable
         * before EOF.
         */
        fun closeInput() {
            runCatching { delivery.submit { inputWriter.close() } }
        }

        /**
         * Unlike closeInput, this closes both pipe ends at once and shutdownNow drops queued
         * deliveries, so unread bytes are lost.
         */
        fun close() {
            runCatching { inputWriter.close() }
            runCatching { input.close() }
            delivery.shutdownNow()
        }

        /**
         * Closing the output sends "close" to the peer and lets the queued input drain to EOF,
         * while closing the whole connection also sends "close" but discards the input.
         */
        fun asConnection(): StreamConnection {
            val output = object : OutputStream() {
                override fun write(b: Int) {
                    pool.sendData(sid, byteArrayOf(b.toByte()), 0, 1)
                }

                override fun write(b: ByteArray, off: Int, len: Int) {
                    pool.sendData(sid, b, off, len)
                }

                override fun close() {
                    pool.closeStream(sid)
                    closeInput()
                }
            }
            return StreamConnection(input, output) {
                pool.closeStream(sid)
                close()
            }
        }
    }

    /**
     * Runs readLoop for the current transport.
     */
    private val executor = Executors.newSingleThreadExecutor()
    private val streams = ConcurrentHashMap<Int, MuxStream>()
    /**
     * The first stream gets sid 1, because sid 0 is kept for control lines.
     */
    private val sidCounter = AtomicInteger(0)
    private val closed = AtomicBoolean(false)
    private val connectLock = Any()

    @Volatile
    private var socket: Socket? = null

    @Volatile
    private var readerStarted = false

    /**
     * Throws IllegalStateException on a timeout or on an error reply. In both cases the sid is
     * removed first, so later frames for it are dropped.
     */
    fun openStream(targetHost: String, targetPort: Int, hopMode: String): StreamConnection {
        ensureConnected()
        val sid = sidCounter.incrementAndGet()
        val stream = MuxStream(sid, this)
        streams[sid] = stream
        sendControl(
            JSONObject()
                .put("cmd", "open")
                .put("sid", sid)
                .put("target_host", targetHost)
                .put("target_port", targetPort)
                .put("hop_mode", hopMode)
        )
        // On timeout a "close" is sent so the peer releases a stream it may still be opening.
        if (!stream.awaitOpened(MUX_OPEN_TIMEOUT_MS)) {
            streams.remove(sid)
            sendControl(JSONObject().put("cmd", "close").put("sid", sid))
            stream.close()
            throw IllegalStateException("MUX stream open timed out for $targetHost:$targetPort")
        }
        stream.openError?.let {
            streams.remove(sid)
            stream.close()
            throw IllegalStateException(it)
        }
        return stream.asConnection()
    }

    fun close() {
        // compareAndSet makes the second and later calls return at once.
        if (!closed.compareAndSet(false, true)) return
        // Failing wakes an openStream that still waits for its reply.
        streams.values.forEach { it.fail("MUX transport closed") }
        streams.clear()
        runCatching { socket?.close() }
        socket = null
        executor.shutdownNow()
        MobileDiagnosticLog.info("android_mux_closed")
    }

    private fun ensureConnected() {
        // Fast path without the lock. The check is repeated under connectLock so concurrent
        // callers open only one transport.
        if (socket?.isClosed == false && !closed.get()) {
            return
        }
        synchronized(connectLock) {
            if (socket?.isClosed == false && !closed.get()) {
                return
            }
            // A closed pool has shut its reader's executor down, so it opens no new transport.
            check(!closed.get()) { "MUX transport is closed." }
            val transport = AndroidRelayTransport.openMuxTransport(profile, entrySessionId, protectSocket)
            runCatching { transport.tcpNoDelay = true }
            runCatching { transport.receiveBufferSize = SOCKET_BUFFER_SIZE }
            runCatching { transport.sendBufferSize = SOCKET_BUFFER_SIZE }
            socket = transport
            readerStarted = true
            // The reader gets this transport as an argument, so after a reconnect an old loop does
            // not clear the new socket.
            executor.execute { readLoop(transport) }
            MobileDiagnosticLog.info("android_mux_connected entry=${profile.entry.dataHost}:${profile.entry.dataPort}")
        }
    }

    // Each frame is a 4-byte stream id and a 4-byte payload length, then the payload; stream 0 carries control lines.
    private fun readLoop(transport: Socket) {
        try {
            val input = transport.getInputStream()
            val header = ByteArray(FRAME_HEADER_SIZE)
            // Each pass reads one whole frame, so the stream stays aligned on headers.
            while (!closed.get()) {
                readFully(input, header)
                val streamId = ByteBuffer.wrap(header, 0, 4).int
                val size = ByteBuffer.wrap(header, 4, 4).int
                // Example: header bytes 00 00 00 03 00 00 10 00 give stream 3 and a 4096-byte
                // payload. A negative size or one above 2 MiB ends the loop through the catch.
                if (size < 0 || size > MAX_FRAME_SIZE) {
                    throw IllegalStateException("Invalid MUX frame size $size")
                }
                val payload = ByteArray(size)
                if (size > 0) {
                    readFully(input, payload)
                }
                if (streamId == 0) {
                    handleControl(payload)
                } else {
                    // Frames for unknown or already removed sids are silently dropped.
                    streams[streamId]?.receive(payload)
                }
            }
        } catch (error: Exception) {
            if (!closed.get()) {
                MobileDiagnosticLog.warn("android_mux_read_failed ${error.message ?: error.javaClass.simpleName}")
            }
        } finally {
            // Skipped once close() has run, because close() has already failed the streams and
            // closed the socket.
            if (!closed.get()) {
                streams.values.forEach { it.fail("MUX transport closed") }
                streams.clear()
                runCatching { transport.close() }
                // A reconnect may already have stored its new socket.
                if (socket === transport) socket = null
            }
        }
    }

    /**
     * One payload may hold several newline-separated JSON lines. Blank or malformed lines are
     * skipped, and a missing sid becomes -1, which matches no stream.
     */
    private fun handleControl(payload: ByteArray) {
        val text = payload.toString(Charsets.UTF_8)
        text.split('\n').forEach { line ->
            val trimmed = line.trim()
            if (trimmed.isEmpty()) return@forEach
            val json = runCatching { JSONObject(trimmed) }.getOrNull() ?: return@forEach
            val sid = json.optInt("sid", -1)
            // "error" and "close" unregister the stream, but "opened" keeps it registered for
            // data.
            when (json.optString("cmd")) {
                "opened" -> streams[sid]?.markOpened()
                "error" -> streams.remove(sid)?.fail(json.optString("error", "MUX stream error"))
                "close" -> streams.remove(sid)?.closeInput()
            }
        }
    }

    private fun sendControl(payload: JSONObject) {
        // The trailing newline ends the line, which handleControl's split relies on.
        val body = "${payload}\n".toByteArray(Charsets.UTF_8)
        sendFrame(0, body)
    }

    private fun sendFrame(streamId: Int, payload: ByteArray, offset: Int = 0, length: Int = payload.size) {
        // Fails when there is no socket, for example after a read failure or close().
        val transport = socket ?: throw IllegalStateException("MUX transport is not connected.")
        val header = ByteBuffer.allocate(FRAME_HEADER_SIZE)
            .putInt(streamId)
            .putInt(length)
            .array()
        synchronized(transport) {
            val output = transport.getOutputStream()
            output.write(header)
            output.write(payload, offset, length)
        }
    }

    internal fun sendData(sid: Int, payload: ByteArray, offset: Int, length: Int) {
        // Empty writes send no frame, even though the reader would accept a zero-length frame.
        if (length <= 0) return
        sendFrame(sid, payload, offset, length)
    }

    internal fun closeStream(sid: Int) {
        // The "close" is sent even when the sid was already removed, for example after the peer's
        // own "close".
        streams.remove(sid)
        sendControl(JSONObject().put("cmd", "close").put("sid", sid))
    }

    /**
     * Loops because read may return fewer bytes than asked, and end of stream (-1) becomes an
     * exception that ends readLoop.
     */
    private fun readFully(input: InputStream, buffer: ByteArray) {
        var offset = 0
        while (offset < buffer.size) {
            val count = input.read(buffer, offset, buffer.size - offset)
            if (count < 0) throw IllegalStateException("MUX transport closed.")
            offset += count
        }
    }

    companion object {
        private const val FRAME_HEADER_SIZE = 8
        /**
         * Frames larger than this are treated as a corrupt stream rather than allocated.
         */
        private const val MAX_FRAME_SIZE = 2 * 1024 * 1024
        private const val SOCKET_BUFFER_SIZE = 1024 * 1024
        /**
         * Lets up to 1 MiB of received data wait unread before that stream's delivery thread
         * blocks.
         */
        private const val STREAM_PIPE_SIZE = 1024 * 1024
        private const val MUX_OPEN_TIMEOUT_MS = 4500L
    }
}
