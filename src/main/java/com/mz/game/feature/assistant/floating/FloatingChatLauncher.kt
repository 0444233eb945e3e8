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

    /** 语音入口：[fullScreen] 为 true 时进语音全屏，否则开小窗。 */
    fun startVoice(context: Context, fullScreen: Boolean = true): Boolean =
        start(context, if (fullScreen) FloatingMode.FULLSCREEN else FloatingMode.WINDOW)

    /** 关掉悬浮窗。 */
    fun stop(context: Context) {
        context.stopService(Intent(context, FloatingChatService::class.java))
    }

    /** 正在运行的悬浮窗切到 [mode]；没在运行时什么也不做。 */
    fun switchTo(mode: FloatingMode) {
        val service = FloatingChatService.instance ?: return
        service.startService(
            Intent(service, FloatingChatService::class.java).putExtra(FloatingChatService.INITIAL_MODE, mode.name),
        )
    }

    /** 打开（[show] 为 true）或关掉悬浮小窗。 */
    fun toggleWindow(context: Context, show: Boolean) {
        if (show) start(context, FloatingMode.WINDOW) else stop(context)
    }

    /** 系统「默认助手与语音输入」设置页，用户在那里把萌宅助手设为默认助手。 */
    fun defaultAssistantSettings(): Intent =
        Intent(Settings.ACTION_VOICE_INPUT_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
}
