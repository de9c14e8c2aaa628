package com.galnenia.installer

import android.os.Looper
import java.io.ByteArrayOutputStream
import java.time.Duration
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.robolectric.Shadows.shadowOf

/** The host's part: runs the main looper (and its frames) until [done] holds. */
fun loopUntil(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 30_000
    while (!done()) {
        // Fails after 30 s, so a stuck flow ends the test instead of hanging it.
        check(System.currentTimeMillis() < end) { "timed out" }
        // Runs the paused main looper's tasks; the sleep gives the IO threads time to move on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        Thread.sleep(5)
    }
}

/** Points the scan and the launcher server at loopback. */
fun useLoopback(serverUrl: String) {
    System.setProperty("galnenia.subnet", "127.0.0")
    System.setProperty("galnenia.server", serverUrl)
}

/** A small APK: a zip with a manifest entry. */
fun apk(): ByteArray = ByteArrayOutputStream().also { bytes ->
    ZipOutputStream(bytes).use {
        it.putNextEntry(ZipEntry("AndroidManifest.xml"))
        it.write("launcher".toByteArray())
    }
}.toByteArray()
