/*
 * Holds a snapshot of the assistant's permission level and whether each permission or privileged
 * capability is available, and turns those flags into display rows. Callers build the snapshot,
 * then call rows() to get one labelled row per capability, each carrying the flag and a status
 * text.
 */
package com.mz.game.feature.assistant.capability

import com.mz.game.feature.assistant.onboarding.AiPermissionLevel

/**
 * 当前能力快照。
 */
data class AssistantCapabilities(
    val level: AiPermissionLevel,
    val storage: Boolean,
    val overlay: Boolean,
    val battery: Boolean,
    val location: Boolean,
    val notifications: Boolean,
    val microphone: Boolean,
    val camera: Boolean,
    val sms: Boolean,
    val phone: Boolean,
    val bluetooth: Boolean,
    val usageStats: Boolean,
    val writeSettings: Boolean,
    val exactAlarm: Boolean,
    val installPackages: Boolean,
    val accessibility: Boolean,
    val shizukuInstalled: Boolean,
    val shizukuRunning: Boolean,
    val shizukuGranted: Boolean,
    val deviceAdmin: Boolean,
    val root: Boolean,
    val screenClick: Boolean,
    val terminal: Boolean,
    val terminalDetail: String
) {
    /**
     * Builds 20 rows in a fixed order. Most map a single flag to a granted/not-granted pair. The
     * terminal row shows terminalDetail as given, and level is not shown in any row.
     */
    fun rows(): List<CapabilityRow> = listOf(
        CapabilityRow("存储权限", storage, if (storage) "已授予" else "未授予"),
        CapabilityRow("悬浮窗", overlay, if (overlay) "已授予" else "未授予"),
        CapabilityRow("后台优化豁免", battery, if (battery) "已豁免" else "未豁免"),
        CapabilityRow("位置", location, if (location) "已授予" else "未授予"),
        CapabilityRow("通知", notifications, if (notifications) "已授予" else "未授予"),
        CapabilityRow("麦克风", microphone, if (microphone) "已授予" else "未授予"),
        CapabilityRow("相机", camera, if (camera) "已授予" else "未授予"),
        CapabilityRow("短信", sms, if (sms) "已授予" else "未授予"),
        CapabilityRow("电话", phone, if (phone) "已授予" else "未授予"),
        CapabilityRow("蓝牙", bluetooth, if (bluetooth) "已授予" else "未授予"),
        CapabilityRow("使用情况访问", usageStats, if (usageStats) "已授予" else "未授予"),
        CapabilityRow("修改系统设置", writeSettings, if (writeSettings) "已授予" else "未授予"),
        CapabilityRow("精确闹钟", exactAlarm, if (exactAlarm) "已授予" else "未授予"),
        CapabilityRow("安装未知应用", installPackages, if (installPackages) "已授予" else "未授予"),
        CapabilityRow("无障碍服务", accessibility, if (accessibility) "已开启" else "未开启"),
        CapabilityRow(
            "Shizuku / DEBUGGER",
            shizukuGranted,
            when {
                // Checks the furthest Shizuku stage first, so the first true branch wins. For
                // example, installed=true, running=true, granted=false yields "服务已运行，待授权". The
                // row's flag is shizukuGranted alone, so a running but unauthorized service still
                // counts as unavailable.
                shizukuGranted -> "已授权"
                shizukuRunning -> "服务已运行，待授权"
                shizukuInstalled -> "已安装，待启动"
                else -> "未安装"
            }
        ),
        CapabilityRow("设备管理员 / ADMIN", deviceAdmin, if (deviceAdmin) "已激活" else "未激活"),
        CapabilityRow("ROOT", root, if (root) "su 可用" else "未检测到"),
        CapabilityRow("屏幕点击", screenClick, if (screenClick) "当前级别可自动点击" else "当前级别无法点击屏幕"),
        CapabilityRow("终端环境", terminal, terminalDetail)
    )
}
