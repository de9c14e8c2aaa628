/*
 * Drives a device over ADB to install and set up a launcher: connect opens a Dadb session and
 * checks that it answers, pushApk and then installApk put the APK on the device, runSetupCommands
 * applies settings and grants, and reboot restarts it. All of them share the one dadb field, so
 * every other call fails through requireConnection until connect succeeds. The suspend calls run
 * on the IO dispatcher and return failures as a Result.
 */
package com.galnenia.installer.adb

import android.content.Context
import dadb.Dadb
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

class AdbManager(val context: Context) {

    /**
     * Null while no session is open; only connect and disconnect assign it.
     */
    private var dadb: Dadb? = null

    // ── Connect ───────────────────────────────────────────────────────────────

    suspend fun connect(host: String, port: Int = 5555): Result<Unit> = withContext(Dispatchers.IO) {
        // Closes any earlier session first, so at most one connection is held.
        disconnect()
        runCatching {
            // Key loading, connecting and the probe share one 10-second limit; a timeout is caught
            // and returned as a failed Result.
            withTimeout(10_000) {
                val keyPair = AdbKeyStore.getKeyPair(context)
                // dadb is set before the probe; a failed probe disconnects it below.
                dadb = Dadb.create(host, port, keyPair)
                // An empty brand property means the device did not answer the shell command
                if (dadb!!.shell("getprop ro.product.brand").allOutput.trim().isEmpty()) {
                    throw RuntimeException("Устройство не отвечает")
                }
            }
        }.onFailure { disconnect() }
    }

    // ── APK ───────────────────────────────────────────────────────────────────

    suspend fun pushApk(localFile: File): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            requireConnection()
            // 0b110_100_100 is octal 644: owner read/write, group and others read-only.
            dadb!!.push(localFile, REMOTE_APK_PATH, 0b110_100_100)
        }
    }

    suspend fun installApk(): Result<String> = withContext(Dispatchers.IO) {
        runCatching {
            requireConnection()
            val out = dadb!!.shell("pm install -r -g $REMOTE_APK_PATH").allOutput
            // The temp file is removed before the output is checked, so it is deleted even when
            // the install failed.
            dadb!!.shell("rm $REMOTE_APK_PATH")
            // Success is judged only by that word appearing in pm's output.
            if (!out.contains("Success")) throw RuntimeException("Install failed: $out")
            out
        }
    }

    // ── Setup commands ────────────────────────────────────────────────────────

    suspend fun runSetupCommands(onStep: (Int, String) -> Unit): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            requireConnection()
            data class Step(val cmd: String, val label: String)

            val steps = listOf(
                Step("settings put global enable_freeform_support 1",         "Freeform-режим"),
                Step("settings put global force_resizable_activities 1",      "Resizable activities"),
                Step("pm grant $LAUNCHER_PKG android.permission.SYSTEM_ALERT_WINDOW", "Overlay-разрешение"),
                Step("settings put global hidden_api_policy 1",               "Hidden API policy"),
                Step("settings put global hidden_api_policy_pre_p_apps 1",    "Hidden API (pre-P)"),
                Step("settings put global hidden_api_policy_p_apps 1",        "Hidden API (P+)"),
                Step("settings put secure enabled_accessibility_services \"$ACCESSIBILITY_SVC\"", "Accessibility Service"),
                Step("settings put secure accessibility_enabled 1",           "Accessibility включён"),
            )
            // onStep gets the zero-based index and label before each command runs. Command output
            // is ignored, so a rejected setting does not fail the Result.
            steps.forEachIndexed { i, (cmd, label) ->
                onStep(i, label)
                dadb!!.shell(cmd)
            }
        }
    }

    /**
     * Equals the number of steps listed in runSetupCommands; change both together.
     */
    fun getSetupStepsCount(): Int = 8

    // ── Reboot ────────────────────────────────────────────────────────────────

    suspend fun reboot(): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            requireConnection()
            dadb!!.shell("reboot")
            Unit
        }
    }

    // ── Cleanup ───────────────────────────────────────────────────────────────

    fun disconnect() { runCatching { dadb?.close() }; dadb = null }
    fun isConnected() = dadb != null

    private fun requireConnection() {
        if (dadb == null) error("ADB not connected")
    }

    companion object {
        private const val ACCESSIBILITY_SVC =
            "com.galnenia.launcher/com.galnenia.launcher.service.TopOverlayAccessibilityService"
        private const val LAUNCHER_PKG   = "com.galnenia.launcher"
        private const val REMOTE_APK_PATH = "/data/local/tmp/launcher.apk"
    }
}
