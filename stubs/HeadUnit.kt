// Stand-in for a car head unit (a device, not to be had here): an ADB device on host:5555 speaking as much of the
// ADB transport as dadb uses, doing what the commands ask and keeping it for the tests.
package stubs

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.EOFException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.zip.ZipInputStream
import kotlin.concurrent.thread
import kotlin.random.Random

/** [brand] is what `getprop ro.product.brand` answers; an empty one is a device that does not answer. */
class HeadUnit(host: String, private val brand: String = "Demo") : Closeable {
    val files = ConcurrentHashMap<String, ByteArray>()
    val settings = ConcurrentHashMap<String, String>()
    val grants = CopyOnWriteArrayList<String>()
    val publicKeys = CopyOnWriteArrayList<String>()
    @Volatile var installedApk: ByteArray? = null
    @Volatile var reboots = 0

    private val server = ServerSocket(5555, 50, InetAddress.getByName(host))

    init {
        thread(isDaemon = true) {
            while (!server.isClosed) {
                val socket = runCatching { server.accept() }.getOrNull() ?: break
                thread(isDaemon = true) { socket.use { runCatching { serve(it) } } }
            }
        }
    }

    override fun close() = server.close()

    // ── Transport: 24-byte little-endian header (command, arg0, arg1, length, checksum, magic), then the data ──

    private class Message(val command: String, val arg0: Int, val arg1: Int, val data: ByteArray)

    private fun InputStream.message(): Message {
        val header = readNBytes(24).also { if (it.size < 24) throw EOFException() }.le()
        // The checksum and magic are read but never checked here, whereas adbd drops a message
        // whose magic is not its command inverted.
        return Message(String(header.array(), 0, 4), header.getInt(4), header.getInt(8), readNBytes(header.getInt(12)))
    }

    private fun OutputStream.send(command: String, arg0: Int, arg1: Int, data: ByteArray = ByteArray(0)) {
        val header = ByteArray(24).le().put(command.toByteArray()).putInt(arg0).putInt(arg1).putInt(data.size)
            .putInt(data.sumOf { it.toInt() and 0xff }).putInt(command.toByteArray().le().int.inv())
        write(header.array() + data)
    }

    private fun ByteArray.le() = ByteBuffer.wrap(this).order(ByteOrder.LITTLE_ENDIAN)

    private fun serve(socket: Socket) {
        val input = socket.getInputStream().buffered()
        val output = socket.getOutputStream()
        val token = Random.nextBytes(20)
        val syncs = HashMap<Int, Sync>()
        var nextId = 1
        while (true) {
            val m = input.message()
            when (m.command) {
                "CNXN" -> output.send("AUTH", AUTH_TOKEN, 0, token)
                // The signature is not checked: every host is asked for its key, which is then taken
                "AUTH" -> if (m.arg0 == AUTH_PUBLIC_KEY) {
                    publicKeys += String(m.data).trimEnd('\u0000')
                    output.send("CNXN", 0x01000001, MAX_DATA, "device::features=shell_v2\u0000".toByteArray())
                } else {
                    output.send("AUTH", AUTH_TOKEN, 0, token)
                }
                "OPEN" -> {
                    val id = nextId++
                    val service = String(m.data).trimEnd('\u0000')
                    val command = service.substringAfter(':')
                    if (command == "reboot") {
                        // Reboot here only bumps the count and drops this connection without an
                        // OKAY. The listener stays up with all recorded state, whereas a real
                        // device goes offline while it restarts.
                        reboots++
                        return
                    }
                    output.send("OKAY", id, m.arg0)
                    if (service == "sync:") {
                        syncs[id] = Sync()
                    } else {
                        val (text, code) = shell(command)
                        output.send("WRTE", id, m.arg0, packet(1, text.toByteArray()) + packet(3, byteArrayOf(code.toByte())))
                        output.send("CLSE", id, m.arg0)
                    }
                }
                "WRTE" -> {
                    output.send("OKAY", m.arg1, m.arg0)
                    syncs[m.arg1]?.take(m.data)?.let { output.send("WRTE", m.arg1, m.arg0, it) }
                }
                "CLSE" -> syncs.remove(m.arg1)
            }
        }
    }

    /** A shell v2 packet: id (1 stdout, 3 exit code), length, data. */
    private fun packet(id: Int, data: ByteArray) = ByteArray(5).le().put(id.toByte()).putInt(data.size).array() + data

    // ── Shell ─────────────────────────────────────────────────────────────────

    private fun shell(command: String): Pair<String, Int> {
        val args = command.split(' ')
        // Only getprop of the brand, rm, settings put, pm grant and pm install are understood
        // here; anything else fails with exit code 127, though a real device shell would run it.
        return when {
            command == "getprop ro.product.brand" -> "$brand\n" to 0
            args[0] == "rm" ->
                if (files.remove(args[1]) != null) "" to 0 else "rm: ${args[1]}: No such file or directory\n" to 1
            args[0] == "settings" && args[1] == "put" -> {
                settings["${args[2]} ${args[3]}"] = args.drop(4).joinToString(" ").trim('"')
                "" to 0
            }
            args[0] == "pm" && args[1] == "grant" -> {
                grants += "${args[2]} ${args[3]}"
                "" to 0
            }
            args[0] == "pm" && args[1] == "install" -> {
                val apk = files[args.last()]
                // Any zip with at least one entry counts as an installable APK, whereas a real
                // package manager also parses the manifest and verifies signatures.
                if (apk != null && isZip(apk)) {
                    installedApk = apk
                    "Success\n" to 0
                } else {
                    "Failure [INSTALL_FAILED_INVALID_APK: ${args.last()}]\n" to 1
                }
            }
            else -> "/system/bin/sh: ${args[0]}: not found\n" to 127
        }
    }

    private fun isZip(bytes: ByteArray) = runCatching {
        ZipInputStream(ByteArrayInputStream(bytes)).nextEntry != null
    }.getOrDefault(false)

    // ── Sync: SEND "path,mode", DATA chunks, DONE (answered OKAY), QUIT; each an id and a length ──

    private inner class Sync {
        private var pending = ByteArray(0)
        private var path = ""
        private val file = ByteArrayOutputStream()

        /** Takes what the host wrote; returns the reply to send, if any. */
        fun take(data: ByteArray): ByteArray? {
            pending += data
            var reply: ByteArray? = null
            while (pending.size >= 8) {
                val id = String(pending, 0, 4)
                val size = if (id == "SEND" || id == "DATA") pending.le().getInt(4) else 0
                if (pending.size < 8 + size) break
                val payload = pending.copyOfRange(8, 8 + size)
                pending = pending.copyOfRange(8 + size, pending.size)
                when (id) {
                    "SEND" -> {
                        path = String(payload).substringBeforeLast(',')
                        file.reset()
                    }
                    "DATA" -> file.write(payload)
                    "DONE" -> {
                        files[path] = file.toByteArray()
                        reply = "OKAY".toByteArray() + ByteArray(4)
                    }
                }
            }
            return reply
        }
    }

    companion object {
        private const val AUTH_TOKEN = 1
        private const val AUTH_PUBLIC_KEY = 3
        private const val MAX_DATA = 256 * 1024
    }
}
