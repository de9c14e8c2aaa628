// Stand-in for the launcher server (which cannot be had here): HTTP on 127.0.0.1 on a free port, serving the
// version it was started with and, at its downloadUrl, the APK bytes it was given.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.net.InetSocketAddress
import org.json.JSONObject

class LauncherServer(versionName: String, versionCode: Int, changelog: String, apk: ByteArray) : Closeable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    /** The base address; ApiClient reads it from the `galnenia.server` system property. */
    val url = "http://127.0.0.1:${server.address.port}"

    init {
        val latest = JSONObject()
            .put("versionName", versionName)
            .put("versionCode", versionCode)
            .put("changelog", changelog)
            .put("downloadUrl", "$url/launcher.apk")
        server.createContext("/api/launcher/latest") { it.reply(latest.toString().toByteArray()) }
        server.createContext("/launcher.apk") { it.reply(apk) }
        server.start()
    }

    private fun HttpExchange.reply(body: ByteArray) = use {
        sendResponseHeaders(200, body.size.toLong())
        responseBody.write(body)
    }

    override fun close() = server.stop(0)
}
