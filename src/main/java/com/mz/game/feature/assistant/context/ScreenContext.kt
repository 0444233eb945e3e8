package com.mz.game.feature.assistant.context

import android.app.usage.UsageStatsManager
import android.content.Context
import com.mz.game.feature.assistant.automation.UiAutomation
import com.mz.game.feature.assistant.capability.MzAssistantAccessibilityService
import com.mz.game.feature.assistant.onboarding.AiOnboardingStore

/**
 * 「当前屏幕 + 最近应用」上下文：按设置（注入屏幕上下文 / 注入最近应用）拼成一段文字，
 * 发送时放在用户消息前面；存档与显示前用 [stripInjected] 去掉。
 */
object ScreenContext {
    private const val START = "【屏幕上下文】"
    private const val END = "【/屏幕上下文】"
    private val INJECTED = Regex(Regex.escape(START) + "[\\s\\S]*?" + Regex.escape(END) + "\\s*")

    /** 最近一次看到的前台应用；由无障碍服务写入，没有时为 null。 */
    @Volatile
    var foreground: ForegroundApp? = null

    /** 要注入的上下文段；两项设置都关或什么都不知道时为空串。 */
    fun promptBlock(context: Context): String {
        val store = AiOnboardingStore(context)
        val lines = mutableListOf<String>()
        if (store.injectScreenContext()) {
            foreground?.let { app -> lines += "当前前台：" + app.label.ifBlank { app.packageName } + "（" + app.packageName + "）" }
            // The screen itself comes from the accessibility service; the assistant's own chat
            // screen is never injected.
            if (MzAssistantAccessibilityService.instance != null && foreground?.packageName != context.packageName) {
                lines += UiAutomation.dump()
            }
        }
        if (store.injectRecentApps()) {
            val recent = recentApps(context)
            if (recent.isNotEmpty()) lines += "最近使用：" + recent.joinToString("、")
        }
        if (lines.isEmpty()) return ""
        return START + "\n" + lines.joinToString("\n") + "\n" + END
    }

    /** 去掉文字里注入过的上下文段。 */
    fun stripInjected(text: String): String = if (!text.contains(START)) text else INJECTED.replace(text, "").trim()

    /** 最近一小时用过的其它应用（最多 5 个）；没有使用情况访问权限时为空。 */
    private fun recentApps(context: Context): List<String> = runCatching {
        val usage = context.getSystemService(UsageStatsManager::class.java) ?: return emptyList()
        val now = System.currentTimeMillis()
        val pm = context.packageManager
        usage.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, now - 3_600_000L, now).orEmpty()
            .filter { it.packageName != context.packageName && it.lastTimeUsed > 0 && it.lastTimeUsed >= now - 3_600_000L }
            .sortedByDescending { it.lastTimeUsed }
            .map { it.packageName }
            .distinct()
            .take(5)
            .map { pkg ->
                runCatching { pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)).toString() }.getOrDefault(pkg)
            }
    }.getOrDefault(emptyList())
}
