package com.mz.game.feature.assistant.capability

import android.accessibilityservice.AccessibilityService
import android.content.Intent
import android.view.accessibility.AccessibilityEvent
import com.mz.game.feature.assistant.context.ForegroundApp
import com.mz.game.feature.assistant.context.ScreenContext

/**
 * 萌宅助手的无障碍服务：用户在系统设置里打开后，助手才能读屏幕、点控件、发返回/主页键
 * （[com.mz.game.feature.assistant.automation.UiAutomation]），并知道当前前台是哪个应用
 * （[ScreenContext.foreground]，「打开某应用」触发的工作流也靠它）。
 */
class MzAssistantAccessibilityService : AccessibilityService() {

    override fun onServiceConnected() {
        super.onServiceConnected()
        instance = this
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        // Only window changes tell which app and screen are in front.
        if (event?.eventType != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) return
        val pkg = event.packageName?.toString().orEmpty()
        if (pkg.isBlank()) return
        val activity = event.className?.toString().orEmpty()
        val label = runCatching {
            packageManager.getApplicationLabel(packageManager.getApplicationInfo(pkg, 0)).toString()
        }.getOrDefault(pkg)
        ScreenContext.foreground = ForegroundApp(pkg, activity, label, System.currentTimeMillis())
        onAppOpened?.invoke(pkg, activity)
    }

    override fun onInterrupt() = Unit

    override fun onUnbind(intent: Intent?): Boolean {
        instance = null
        return super.onUnbind(intent)
    }

    override fun onDestroy() {
        instance = null
        super.onDestroy()
    }

    companion object {
        /** 已连接的服务；没开无障碍时为 null。 */
        @Volatile
        var instance: MzAssistantAccessibilityService? = null
            private set

        /** 前台应用变化时调用（包名、Activity 类名），供「打开应用」触发的工作流使用。 */
        @Volatile
        var onAppOpened: ((String, String) -> Unit)? = null
    }
}
