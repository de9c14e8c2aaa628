/*
 * Lists the stages of the install flow as one sealed type, covering LAN scanning, device choice,
 * connection, APK download, ADB install, reboot, completion and errors.
 */
package com.galnenia.installer.installer

import com.galnenia.installer.network.ApiClient
import com.galnenia.installer.network.NetworkScanner

sealed class InstallState {
    data object Idle : InstallState()

    // 扫描局域网中
    data class Scanning(
        val progress: Int,        // 已扫描数
        val total: Int,           // 总数
        val found: List<String>   // 已发现 IP 列表
    ) : InstallState()

    // 发现设备，等用户确认
    data class DevicesFound(val devices: List<NetworkScanner.FoundDevice>) : InstallState()

    // 连接中
    data class Connecting(val ip: String) : InstallState()

    // 已连接，读到版本
    data class Connected(val ip: String, val version: ApiClient.LauncherVersion?) : InstallState()

    // 下载 APK
    data class Downloading(val percent: Int) : InstallState()

    // ADB 安装中
    data class Installing(val stepIndex: Int, val stepLabel: String, val totalSteps: Int) : InstallState()

    // 安装完成，重启中
    data object Rebooting : InstallState()

    data object Done : InstallState()

    /**
     * canRetry defaults to true, so an error allows retry unless the caller passes false.
     */
    data class Error(val message: String, val canRetry: Boolean = true) : InstallState()
}
