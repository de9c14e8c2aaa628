/*
 * Talks to the launcher server over HttpURLConnection. One call fetches the latest version as
 * JSON; the other streams an APK into a file while reporting percent. Both run on Dispatchers.IO
 * and return a failed Result instead of throwing. That includes the IOException that open raises
 * for any answer other than 200.
 */
package com.galnenia.installer.network

import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

object ApiClient {

    /** The launcher server; the `galnenia.server` system property points runs and tests elsewhere. */
    private val baseUrl: String
        get() = System.getProperty("galnenia.server") ?: "https://api.galnenia.com"

    data class LauncherVersion(
        val versionName: String,
        val versionCode: Int,
        val changelog: String,
        val downloadUrl: String
    )

    // ── Latest version ────────────────────────────────────────────────────────

    suspend fun getLatestVersion(): Result<LauncherVersion> = withContext(Dispatchers.IO) {
        runCatching {
            val json = JSONObject(open("$baseUrl/api/launcher/latest").inputStream.use { it.readBytes().decodeToString() })
            // A missing versionName, versionCode or downloadUrl makes the call fail with a
            // JSONException, while a missing changelog becomes an empty string.
            LauncherVersion(
                json.getString("versionName"), json.getInt("versionCode"),
                json.optString("changelog"), json.getString("downloadUrl")
            )
        }
    }

    // ── Download ──────────────────────────────────────────────────────────────

    suspend fun downloadApk(
        downloadUrl: String,
        destination: File,
        onProgress: (Int) -> Unit
    ): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            val connection = open(downloadUrl)
            val total = connection.contentLengthLong
            var done = 0L
            connection.inputStream.use { input ->
                destination.outputStream().use { output ->
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        val n = input.read(buffer)
                        if (n < 0) break
                        output.write(buffer, 0, n)
                        done += n
                        // The Long arithmetic keeps done * 100 from overflowing on large files;
                        // for example, 65 536 of 1 000 000 bytes reports 6. The callback runs on
                        // the IO thread, not the main one.
                        if (total > 0) onProgress((done * 100 / total).toInt())
                    }
                }
            }
            // Without a length the percent is only known at the end
            if (total <= 0) onProgress(100)
        }
    }

    private fun open(url: String): HttpURLConnection {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.connectTimeout = 10_000
        connection.readTimeout = 30_000
        // Reading responseCode is what sends the request, so the timeouts must be set before this
        // line.
        if (connection.responseCode != HttpURLConnection.HTTP_OK) {
            throw IOException("Сервер ответил ${connection.responseCode}")
        }
        return connection
    }
}
