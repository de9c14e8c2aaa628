/*
 * Drives MainActivity through its buttons as a user would, with a LauncherServer and any HeadUnits
 * on loopback. Each test clicks, then loopUntil runs the main looper until a view shows the
 * awaited state. The test then asserts on the views and on what the stubs recorded, and @After
 * closes every unit and the server.
 */
package com.galnenia.installer

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stubs.HeadUnit
import stubs.LauncherServer

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val apk = apk()
    private val server = LauncherServer("2.4.0", 240, "Новое меню", apk)
    private val units = mutableListOf<HeadUnit>()
    /**
     * Built on first use inside a test, after start has pointed the scan and the server at
     * loopback.
     */
    private val activity by lazy { Robolectric.buildActivity(MainActivity::class.java).setup().get() }

    private fun <T : View> view(id: Int): T = activity.findViewById<T>(id)!!
    private val status get() = view<TextView>(R.id.tvStatus).text.toString()
    private val action get() = view<TextView>(R.id.btnAction)
    /**
     * Returns the texts of a container's children in order; every child must be a TextView or the
     * cast fails.
     */
    private fun texts(id: Int) = view<ViewGroup>(id).run { List(childCount) { (getChildAt(it) as TextView).text.toString() } }

    @Before
    fun start() = useLoopback(server.url)

    @After
    fun stop() {
        units.forEach { it.close() }
        server.close()
    }

    @Test
    fun openShowsIdle() {
        assertTrue(view<ImageView>(R.id.imgLogo).run { isShown && drawable != null })
        assertTrue(status.startsWith("Подключите ГУ"))
        assertEquals("Найти ГУ", action.text)
        assertEquals("com.galnenia.installer:id/tvVersionInfo", activity.resources.getResourceName(R.id.tvVersionInfo))
    }

    @Test
    fun severalDevicesAreListedAndTheTappedOneIsConnected() {
        units += HeadUnit("127.0.0.2")
        units += HeadUnit("127.0.0.3")
        action.performClick()
        val list = view<RecyclerView>(R.id.deviceList)
        loopUntil { list.childCount == 2 }
        assertEquals(listOf("127.0.0.2", "127.0.0.3"), texts(R.id.deviceList))

        list.getChildAt(1).performClick()
        loopUntil { view<View>(R.id.cardVersion).isShown }
        assertEquals("Подключено к 127.0.0.3", status)
        assertEquals(listOf(0, 1), units.map { it.publicKeys.size })
        assertEquals("Лаунчер 2.4.0 (240)", view<TextView>(R.id.tvVersionInfo).text)
        assertEquals("Новое меню", view<TextView>(R.id.tvChangelog).text)
    }

    @Test
    fun installThroughTheButtonsEndsOnDone() {
        val unit = HeadUnit("127.0.0.2").also { units += it }
        action.performClick()
        loopUntil { action.text == "Установить" }
        action.performClick()
        loopUntil { status.startsWith("Готово") }

        val steps = texts(R.id.stepsContainer)
        // Ten step lines, all ticked, because Rebooting ticks everything before Done is shown.
        assertEquals(10, steps.size)
        assertEquals("✓ Accessibility включён", steps.last())
        assertArrayEquals(apk, unit.installedApk)
        // The APK was pushed to the unit for pm install and then removed, leaving no files behind.
        assertTrue(unit.files.isEmpty())
        // Seven settings writes, one permission grant and one reboot reached the unit.
        assertEquals(7, unit.settings.size)
        assertEquals("1", unit.settings["secure accessibility_enabled"])
        assertEquals(listOf("com.galnenia.launcher android.permission.SYSTEM_ALERT_WINDOW"), unit.grants)
        assertEquals(1, unit.reboots)
    }

    @Test
    fun errorOffersRetryAndStartOverReturnsToIdle() {
        action.performClick()
        // No HeadUnit is listening in this test, so the scan finds nothing and the error offers a
        // retry.
        loopUntil { status.startsWith("Устройства с ADB не найдены") }
        assertEquals("Повторить", action.text)

        // In the Error state, btnSecondary carries "Начать заново", which resets to Idle.
        view<View>(R.id.btnSecondary).performClick()
        loopUntil { view<View>(R.id.imgLogo).isShown }
        assertEquals("Найти ГУ", action.text)
    }
}
