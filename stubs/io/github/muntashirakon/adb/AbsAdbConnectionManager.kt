/*
 * Stand-in for libadb-android (package io.github.muntashirakon.adb), which no registry here serves:
 * only the members that the app's AdbManager and WizardViewModel call, written from those callers.
 * connect() speaks ADB over TCP (CNXN, and STLS then TLS with the subclass's key and certificate
 * when the device asks for it); openStream() runs OPEN/OKAY/WRTE/CLSE, one stream at a time.
 * pair() is NOT ADB's SPAKE2 pairing (no package here serves SPAKE2): over TLS it sends the code and
 * the certificate, and the device answers one byte, 1 when it accepts the code. The stand-in TV in
 * stubs/standintv speaks the same exchange.
 */
package io.github.muntashirakon.adb

import io.github.muntashirakon.adb.AdbMessage.Companion.CLSE
import io.github.muntashirakon.adb.AdbMessage.Companion.CNXN
import io.github.muntashirakon.adb.AdbMessage.Companion.MAX_DATA
import io.github.muntashirakon.adb.AdbMessage.Companion.OKAY
import io.github.muntashirakon.adb.AdbMessage.Companion.OPEN
import io.github.muntashirakon.adb.AdbMessage.Companion.STLS
import io.github.muntashirakon.adb.AdbMessage.Companion.STLS_VERSION
import io.github.muntashirakon.adb.AdbMessage.Companion.VERSION
import io.github.muntashirakon.adb.AdbMessage.Companion.WRTE
import java.io.Closeable
import java.io.DataOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.security.PrivateKey
import java.security.cert.Certificate
import javax.net.ssl.SSLException
import javax.net.ssl.SSLSocket

/** The device wants this host paired before it accepts the connection. */
class AdbPairingRequiredException(message: String, cause: Throwable?) : IOException(message, cause)

abstract class AbsAdbConnectionManager {
    protected abstract fun getPrivateKey(): PrivateKey
    protected abstract fun getCertificate(): Certificate
    protected abstract fun getDeviceName(): String

    @Volatile private var socket: Socket? = null
    private var nextLocalId = 1

    /** True once the device has answered CNXN; false or an IOException when it can't be reached. */
    @Synchronized
    fun connect(host: String, port: Int): Boolean {
        disconnect()
        var channel: Socket = open(Socket(), host, port)
        try {
            send(channel, AdbMessage(CNXN, VERSION, MAX_DATA, "host::${getDeviceName()}\u0000".toByteArray()))
            var reply = AdbMessage.readFrom(channel.getInputStream())
            if (reply.command == STLS) {
                send(channel, AdbMessage(STLS, STLS_VERSION, 0))
                channel = tls().socketFactory.createSocket(channel, host, port, true) as SSLSocket
                try {
                    channel.startHandshake()
                    reply = AdbMessage.readFrom(channel.getInputStream())
                } catch (cause: SSLException) {
                    throw AdbPairingRequiredException("The device did not accept this host's certificate", cause)
                }
            }
            if (reply.command != CNXN) throw IOException("The device did not answer CNXN")
        } catch (cause: IOException) {
            channel.close()
            throw cause
        }
        socket = channel
        return true
    }

    /** Pairs with the device's pairing port; true only when the device accepts [pairingCode]. */
    fun pair(host: String, port: Int, pairingCode: String): Boolean =
        open(tls().socketFactory.createSocket(), host, port).use { channel ->
            val certificate = getCertificate().encoded
            DataOutputStream(channel.getOutputStream()).apply {
                writeUTF(pairingCode)
                writeInt(certificate.size)
                write(certificate)
                flush()
            }
            channel.getInputStream().read() == 1
        }

    /** Opens [destination] (such as "shell:ls") on the connected device. */
    @Synchronized
    fun openStream(destination: String): AdbStream {
        val localId = nextLocalId++
        send(AdbMessage(OPEN, localId, 0, "$destination\u0000".toByteArray()))
        val reply = nextFor(localId)
        if (reply.command != OKAY) throw IOException("The device refused $destination")
        return AdbStream(this, localId, reply.arg0)
    }

    /** The next payload written to stream [localId], or null once the device has closed it. */
    @Synchronized
    internal fun read(localId: Int, remoteId: Int): ByteArray? {
        while (true) {
            val message = nextFor(localId)
            when (message.command) {
                WRTE -> {
                    send(AdbMessage(OKAY, localId, remoteId))
                    return message.payload
                }
                CLSE -> {
                    send(AdbMessage(CLSE, localId, remoteId))
                    return null
                }
            }
        }
    }

    internal fun send(message: AdbMessage) = send(connected(), message)

    fun disconnect() {
        socket?.close()
        socket = null
    }

    fun close() = disconnect()

    /** The next message for stream [localId]; messages left over for streams already closed are skipped. */
    private fun nextFor(localId: Int): AdbMessage {
        while (true) {
            val message = AdbMessage.readFrom(connected().getInputStream())
            if (message.arg1 == localId) return message
        }
    }

    private fun connected() = socket ?: throw IOException("Not connected")

    private fun send(channel: Socket, message: AdbMessage) = message.writeTo(channel.getOutputStream())

    private fun tls() = tlsContext(getPrivateKey(), getCertificate(), TrustAnyPeer)

    private fun open(channel: Socket, host: String, port: Int): Socket = channel.apply {
        connect(InetSocketAddress(host, port), TIMEOUT_MS)
        soTimeout = TIMEOUT_MS
    }

    private companion object {
        const val TIMEOUT_MS = 10_000
    }
}

/** One stream of a connection; its input is what the device writes to it, until it closes it. */
class AdbStream internal constructor(
    private val manager: AbsAdbConnectionManager,
    private val localId: Int,
    private val remoteId: Int,
) : Closeable {
    @Volatile private var closed = false

    fun openInputStream(): InputStream = object : InputStream() {
        private var chunk = ByteArray(0)
        private var position = 0

        override fun read(): Int {
            val one = ByteArray(1)
            return if (read(one, 0, 1) < 0) -1 else one[0].toInt() and 0xff
        }

        override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
            while (position == chunk.size) {
                if (closed) return -1
                chunk = manager.read(localId, remoteId) ?: return -1.also { closed = true }
                position = 0
            }
            val count = minOf(length, chunk.size - position)
            chunk.copyInto(buffer, offset, position, position + count)
            position += count
            return count
        }
    }

    override fun close() {
        if (closed) return
        closed = true
        runCatching { manager.send(AdbMessage(CLSE, localId, remoteId)) }
    }
}
