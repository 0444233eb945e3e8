package com.mz.game.feature.assistant.floating

import android.content.Context
import android.content.Intent
import android.provider.Settings

/** 打开悬浮助手的入口：检查悬浮窗权限后按形态启动 [FloatingChatService]。 */
object FloatingChatLauncher {
    /** 是否已允许「显示在其他应用上层」。 */
    fun canDrawOverlays(context: Context): Boolean = Settings.canDrawOverlays(context)

    /** 悬浮窗服务是否在运行。 */
    fun isRunning(): Boolean = FloatingChatService.instance != null

    /**
     * 以 [mode] 启动悬浮窗；没有悬浮窗权限或系统拒绝启动时返回 false。
     * [fromAgent]：由助手工具发起（open_floating_window），而不是用户点按钮。
     */
    fun start(context: Context, mode: FloatingMode, fromAgent: Boolean = false): Boolean {
        if (!canDrawOverlays(context)) return false
        val intent = Intent(context, FloatingChatService::class.java)
            .putExtra(FloatingChatService.INITIAL_MODE, mode.name)
        return runCatching { context.startService(intent) != null }.getOrDefault(false)
    }
}
