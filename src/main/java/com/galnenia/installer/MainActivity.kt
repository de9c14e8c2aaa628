/*
 * Drives the installer screen from the orchestrator's state stream. onCreate builds the views and
 * the orchestrator, then collects its states and hands each one to show. show sets every view's
 * visibility, status text and buttons for that state. Button clicks and device-list taps only
 * launch orchestrator calls (scan, connect, install, reset), and the state changes they cause come
 * back through the collector. The step lines in stepsContainer are the only screen state carried
 * from one Installing state to the next.
 */
package com.galnenia.installer

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galnenia.installer.databinding.ActivityMainBinding
import com.galnenia.installer.installer.InstallState
import com.galnenia.installer.installer.InstallState.*
import com.galnenia.installer.installer.InstallerOrchestrator
import kotlinx.coroutines.launch

class MainActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMainBinding
    private lateinit var orchestrator: InstallerOrchestrator
    /**
     * The click lambda reads the lateinit orchestrator only when a row is tapped, which can happen
     * only after onCreate has set it.
     */
    private val devices = DeviceAdapter { ip -> launch { orchestrator.connectTo(ip) } }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        orchestrator = InstallerOrchestrator(this)
        binding.deviceList.layoutManager = LinearLayoutManager(this)
        binding.deviceList.adapter = devices
        // lifecycleScope runs this on the main thread until the activity is destroyed, so show can
        // touch views directly.
        lifecycleScope.launch { orchestrator.state.collect(::show) }
    }

    // ── States ────────────────────────────────────────────────────────────────

    private fun show(state: InstallState) = with(binding) {
        // Every view's visibility is recomputed from the state alone on each call, so nothing from
        // the previous state lingers; for example, Scanning shows the spinner and the bar, while
        // Downloading shows only the bar.
        imgLogo.shown(state is Idle)
        tvSubtitle.shown(state is Idle)
        spinnerProgress.shown(state is Scanning || state is Connecting || state is Rebooting)
        progressBar.shown(state is Scanning || state is Downloading || state is Installing)
        deviceList.shown(state is DevicesFound)
        cardVersion.shown(state is Connected)
        stepsContainer.shown(state is Installing || state is Rebooting || state is Done)
        // Both buttons are hidden first and each branch re-offers the ones it needs, so a button
        // like "Установить" and its action are gone during Downloading.
        btnAction.shown(false)
        btnSecondary.shown(false)

        when (state) {
            Idle -> {
                tvStatus.text = "Подключите ГУ к Wi-Fi или точке доступа телефона и включите отладку по сети"
                btnAction.offer("Найти ГУ") { orchestrator.startScan() }
            }
            is Scanning -> {
                // Example: progress 40 of total 254 fills about 16% of the bar, and each IP found
                // so far gets its own line under the count.
                progressBar.max = state.total
                progressBar.progress = state.progress
                tvStatus.text = "Поиск ГУ в сети: ${state.progress} из ${state.total}" +
                    state.found.joinToString("") { "\nНайдено: $it" }
            }
            is DevicesFound -> {
                tvStatus.text = "Найдено устройств: ${state.devices.size}. Выберите ГУ"
                devices.ips = state.devices.map { it.ip }
            }
            is Connecting -> tvStatus.text = "Подключение к ${state.ip}…"
            is Connected -> {
                tvStatus.text = "Подключено к ${state.ip}"
                tvVersionInfo.text = "Лаунчер ${state.version?.versionName} (${state.version?.versionCode})"
                tvChangelog.text = state.version?.changelog
                btnAction.offer("Установить") { orchestrator.startInstall() }
                btnSecondary.offer("Отмена") { orchestrator.reset() }
            }
            is Downloading -> {
                // Clears step lines left from an earlier install, so a run after a reset starts
                // with an empty list.
                stepsContainer.removeAllViews()
                progressBar.max = 100
                progressBar.progress = state.percent
                tvStatus.text = "Загрузка лаунчера: ${state.percent}%"
            }
            is Installing -> {
                // stepIndex counts from zero: the lines before it are ticked, then a line for the
                // current step is appended. With stepIndex 2 and only one line shown, stepsDone
                // adds "▸ Шаг 2" and ticks both lines, and the current label becomes the third
                // line.
                progressBar.max = state.totalSteps
                progressBar.progress = state.stepIndex
                tvStatus.text = state.stepLabel
                stepsDone(state.stepIndex)
                stepsContainer.addView(TextView(this@MainActivity).apply { text = "▸ ${state.stepLabel}" })
            }
            Rebooting -> {
                // Ticks every line present, including the last Installing step, since no
                // Installing state follows it.
                stepsDone(stepsContainer.childCount)
                tvStatus.text = "Перезагрузка ГУ…"
            }
            Done -> {
                tvStatus.text = "Готово! Лаунчер установлен"
                btnSecondary.offer("Начать заново") { orchestrator.reset() }
            }
            is Error -> {
                tvStatus.text = state.message
                // Retry starts a fresh scan rather than reconnecting to the last device.
                if (state.canRetry) btnAction.offer("Повторить") { orchestrator.startScan() }
                btnSecondary.offer("Начать заново") { orchestrator.reset() }
            }
        }
    }

    /** Marks the step lines before [index] done; a step whose state the screen missed gets its number. */
    private fun stepsDone(index: Int) = with(binding.stepsContainer) {
        // The number is read before addView, so a placeholder added at position 1 reads "Шаг 2".
        while (childCount < index) addView(TextView(context).apply { text = "▸ Шаг ${childCount + 1}" })
        // The cast holds because stepsContainer only ever receives TextViews; a line that is
        // already ticked has no "▸" left, so it stays unchanged.
        for (i in 0 until index) (getChildAt(i) as TextView).run { text = text.toString().replace("▸", "✓") }
    }

    private fun View.shown(on: Boolean) {
        // GONE also frees the view's space in the layout, which INVISIBLE would not.
        visibility = if (on) View.VISIBLE else View.GONE
    }

    private fun TextView.offer(label: String, action: suspend () -> Unit) {
        text = label
        shown(true)
        // setOnClickListener replaces the earlier listener, so only the latest offer's action
        // runs, and each tap starts its own coroutine.
        setOnClickListener { launch(action) }
    }

    private fun launch(action: suspend () -> Unit) {
        // The coroutine is cancelled together with the activity.
        lifecycleScope.launch { action() }
    }

    // ── Device list ───────────────────────────────────────────────────────────

    private class DeviceAdapter(val onClick: (String) -> Unit) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        /**
         * DevicesFound is the only state that sets this list; each assignment redraws the whole
         * list.
         */
        var ips: List<String> = emptyList()
            set(value) {
                field = value
                notifyDataSetChanged()
            }

        override fun getItemCount() = ips.size

        /**
         * simple_list_item_1 has a TextView as its root, which is what lets onBindViewHolder cast
         * itemView.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(
            LayoutInflater.from(parent.context).inflate(android.R.layout.simple_list_item_1, parent, false)
        ) {}

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            (holder.itemView as TextView).text = ips[position]
            // The listener is set again on every bind and reads the IP at the bound position, so
            // tapping the second row passes the second IP.
            holder.itemView.setOnClickListener { onClick(ips[position]) }
        }
    }
}
