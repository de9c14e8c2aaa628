/*
 * Walks through MainActivity once against a LauncherServer and a HeadUnit on loopback. It presses
 * "Найти ГУ", waits for "Установить", prints the version, presses it, and waits for the finished
 * message, printing each new status on the way.
 */
package com.galnenia.installer

import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stubs.HeadUnit
import stubs.LauncherServer

/** The start (README), not a test: both stand-ins, MainActivity and a person at its buttons; prints each status. */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun run() = LauncherServer("2.4.0", 240, "Новое меню приложений", apk()).use { server ->
        HeadUnit("127.0.0.2").use {
            useLoopback(server.url)
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            val status = activity.findViewById<TextView>(R.id.tvStatus)!!
            val action = activity.findViewById<TextView>(R.id.btnAction)!!
            var shown = ""
            fun printUntil(done: () -> Boolean) = loopUntil {
                // A status is printed only when it differs from the last printed one and is
                // checked once per looper pass, so a status replaced within one pass never
                // appears.
                if (status.text != shown) shown = status.text.toString().also(::println)
                done()
            }
            printUntil { true }
            action.performClick()
            printUntil { action.text == "Установить" }
            println(activity.findViewById<TextView>(R.id.tvVersionInfo)!!.text)
            action.performClick()
            printUntil { shown.startsWith("Готово") }
        }
    }
}
