/*
 * Plain JUnit tests, without Robolectric, of NetworkScanner and ApiClient against real loopback
 * sockets and a LauncherServer.
 */
package com.galnenia.installer

import com.galnenia.installer.network.ApiClient
import com.galnenia.installer.network.NetworkScanner
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.LauncherServer

class NetworkTest {
    @Test
    fun scanFindsEveryOpenAdbPortOfTheSubnetInOrder() = runBlocking {
        System.setProperty("galnenia.subnet", "127.0.0")
        // The listeners open out of order, yet the results come back in host order because
        // awaitAll keeps the order of 1..254. Callbacks arrive in order of completion, hence the
        // sort below.
        val listeners = listOf("127.0.0.5", "127.0.0.3").map { ServerSocket(5555, 1, InetAddress.getByName(it)) }
        var progress = 0 to 0
        val reported = mutableListOf<String>()
        val found = NetworkScanner().scan({ current, total -> progress = current to total }, { reported += it.ip })
        listeners.forEach { it.close() }
        assertEquals(listOf("127.0.0.3", "127.0.0.5"), found.map { it.ip })
        assertEquals(listOf("127.0.0.3", "127.0.0.5"), reported.sorted())
        // The last report is 254 of 254, since the shared counter is incremented under the lock
        // once per host.
        assertEquals(254 to 254, progress)
    }

    @Test
    fun versionAndApkComeFromTheServerAndADownServerFails() = runBlocking {
        val apk = apk()
        LauncherServer("2.4.0", 240, "Новое меню", apk).use { server ->
            System.setProperty("galnenia.server", server.url)
            val version = ApiClient.getLatestVersion().getOrThrow()
            assertEquals(ApiClient.LauncherVersion("2.4.0", 240, "Новое меню", "${server.url}/launcher.apk"), version)
            val file = File.createTempFile("launcher", ".apk")
            val percents = mutableListOf<Int>()
            ApiClient.downloadApk(version.downloadUrl, file) { percents += it }.getOrThrow()
            assertArrayEquals(apk, file.readBytes())
            // LauncherServer sends a Content-Length, so this 100 comes from the read loop, not
            // from the fallback.
            assertEquals(100, percents.last())
        }
        // The server is stopped but the property still points at it, so the fetch fails.
        assertTrue(ApiClient.getLatestVersion().isFailure)
    }
}
