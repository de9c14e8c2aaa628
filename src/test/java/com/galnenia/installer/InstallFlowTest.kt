/*
 * Runs AdbManager and InstallerOrchestrator directly, without the screen, against a HeadUnit on a
 * loopback address. For the install case, a LauncherServer serves bytes that are not a zip.
 */
package com.galnenia.installer

import com.galnenia.installer.adb.AdbManager
import com.galnenia.installer.installer.InstallState
import com.galnenia.installer.installer.InstallerOrchestrator
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.HeadUnit
import stubs.LauncherServer

@RunWith(RobolectricTestRunner::class)
class InstallFlowTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun theKeyPairMadeOnTheFirstConnectIsUsedOnTheNext() = runBlocking {
        HeadUnit("127.0.0.2").use { unit ->
            repeat(2) { AdbManager(context).run { connect("127.0.0.2").getOrThrow(); disconnect() } }
            // The stub records the public key from each authenticating connection; two equal
            // entries mean the second AdbManager presented the same key as the first.
            assertEquals(2, unit.publicKeys.size)
            assertEquals(unit.publicKeys[0], unit.publicKeys[1])
        }
    }

    @Test
    fun silentDeviceAndBadApkEndInError() = runBlocking {
        LauncherServer("2.4.0", 240, "", "not an apk".toByteArray()).use { server ->
            useLoopback(server.url)
            // An empty brand makes getprop answer nothing, which the orchestrator reports as a
            // device that does not respond.
            HeadUnit("127.0.0.2", brand = "").use {
                val orchestrator = InstallerOrchestrator(context)
                orchestrator.connectTo("127.0.0.2")
                assertEquals(
                    InstallState.Error("Не удалось подключиться к 127.0.0.2: Устройство не отвечает"),
                    orchestrator.state.value
                )
            }
            HeadUnit("127.0.0.3").use { unit ->
                val orchestrator = InstallerOrchestrator(context)
                orchestrator.connectTo("127.0.0.3")
                orchestrator.startInstall()
                val message = (orchestrator.state.value as InstallState.Error).message
                assertTrue(message, message.startsWith("Ошибка установки") && "Failure [" in message)
                // The stub rejects the non-zip bytes at pm install, and no pushed copy is left in
                // its files afterwards.
                assertTrue(unit.files.isEmpty())
            }
        }
    }
}
