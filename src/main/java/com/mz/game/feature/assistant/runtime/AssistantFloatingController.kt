/*
 * Maps the requested word to an action on FloatingChatLauncher, stopping it for close words,
 * otherwise checking overlay permission, then switching a running window or starting one, and
 * returns a status sentence.
 */
package com.mz.game.feature.assistant.runtime

import android.content.Context
import com.mz.game.feature.assistant.floating.FloatingChatLauncher
import com.mz.game.feature.assistant.floating.FloatingMode

/** open_floating_window 工具：按 [wanted]（ball / window / voice / close）开关系统悬浮窗，返回给模型的说明。 */
object AssistantFloatingController {
    fun open(context: Context, wanted: String): String {
        if (wanted in setOf("close", "off", "hide", "stop", "关闭", "收起")) {
            return if (!FloatingChatLauncher.isRunning()) "悬浮窗本来就没开"
            else { FloatingChatLauncher.stop(context); "已关闭悬浮窗" }
        }
        // Any unlisted word, including an empty one, falls back to BALL; for example "voice" gives
        // FULLSCREEN.
        val mode = when (wanted) {
            "fullscreen", "full", "voice", "全屏", "语音" -> FloatingMode.FULLSCREEN
            "window", "chat", "card", "small", "小窗", "窗口" -> FloatingMode.WINDOW
            else -> FloatingMode.BALL
        }
        // This check comes after the close branch, so closing works even without overlay
        // permission.
        if (!FloatingChatLauncher.canDrawOverlays(context)) {
            return "没有系统悬浮窗权限，开不了。让用户在 助手 → 权限 里打开「悬浮窗」，或系统设置里给本应用「显示在其他应用上层」。"
        }
        val modeName = when (mode) {
            FloatingMode.FULLSCREEN -> "语音全屏"
            FloatingMode.WINDOW -> "悬浮小窗"
            FloatingMode.BALL -> "悬浮球"
        }
        // A window that is already running gets its mode switched instead of a second start.
        if (FloatingChatLauncher.isRunning()) {
            FloatingChatLauncher.switchTo(mode); return "悬浮窗已在运行，已切到$modeName"
        }
        return if (FloatingChatLauncher.start(context, mode, fromAgent = true)) {
            "已打开$modeName，用户离开 App 也能继续对话"
        } else {
            "悬浮窗启动失败，可能被系统拦了"
        }
    }
}
