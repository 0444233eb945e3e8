package com.mz.game.feature.assistant.automation

import android.accessibilityservice.AccessibilityService
import android.accessibilityservice.GestureDescription
import android.graphics.Path
import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.view.accessibility.AccessibilityNodeInfo
import com.mz.game.feature.assistant.capability.MzAssistantAccessibilityService
import kotlin.coroutines.resume
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

/**
 * 屏幕自动化：经 [MzAssistantAccessibilityService] 读当前界面、按文字或坐标点击、滑动、填字、
 * 按系统键。服务没开时每个操作都返回开启指引，而不是抛错。
 */
object UiAutomation {

    private const val NOT_READY =
        "无障碍服务未开启。让用户在 助手 → 权限 里选「无障碍权限」，再去系统设置打开萌宅助手无障碍。"

    private fun service(): MzAssistantAccessibilityService? = MzAssistantAccessibilityService.instance

    /**
     * 当前界面。[full] 为 false 时是短列表：有字或可输入的控件，每行带 [可点]/[输入框] 和中心坐标；
     * 为 true 时是整棵控件树（按层缩进）。
     */
    fun dump(full: Boolean = false): String {
        val svc = service() ?: return NOT_READY
        val root = svc.rootInActiveWindow ?: return "读不到当前界面（锁屏或安全页面时系统不给看）。"
        val lines = mutableListOf<String>()
        walk(root, 0) { node, depth ->
            val text = label(node)
            val r = Rect().also { node.getBoundsInScreen(it) }
            val marks = buildString {
                if (node.isClickable) append(" [可点]")
                if (node.isEditable) append(" [输入框]")
                if (node.isCheckable) append(if (node.isChecked) " [已选]" else " [未选]")
            }
            if (full) {
                val cls = node.className?.toString()?.substringAfterLast('.').orEmpty()
                lines += "  ".repeat(depth.coerceAtMost(12)) + cls +
                    (if (text.isNotBlank()) " 「$text」" else "") + marks + " (${r.centerX()},${r.centerY()})"
            } else if (text.isNotBlank() || node.isEditable) {
                lines += text.ifBlank { "（空）" } + marks + " (${r.centerX()},${r.centerY()})"
            }
        }
        val limit = if (full) 300 else 60
        val head = "界面：" + root.packageName?.toString().orEmpty()
        return (listOf(head) + lines.take(limit)).joinToString("\n") +
            if (lines.size > limit) "\n…还有 ${lines.size - limit} 项" else ""
    }

    /** 按控件上的字点击；找不到字时用坐标 [x]、[y]（负数=没给）。点完带上新界面。 */
    suspend fun click(text: String, x: Float, y: Float): String {
        val svc = service() ?: return NOT_READY
        val wanted = text.trim()
        if (wanted.isNotBlank()) {
            val node = svc.rootInActiveWindow?.let { findByText(it, wanted) }
            if (node != null) {
                var target: AccessibilityNodeInfo? = node
                while (target != null && !target.isClickable) target = target.parent
                if (target != null && target.performAction(AccessibilityNodeInfo.ACTION_CLICK)) {
                    return afterAction("已点击「$wanted」")
                }
                val r = Rect().also { node.getBoundsInScreen(it) }
                if (tap(svc, r.exactCenterX(), r.exactCenterY())) return afterAction("已按位置点击「$wanted」")
            }
            if (x < 0f || y < 0f) return "屏幕上没找到「$wanted」。先 ui_dump_tree 看看有哪些字。"
        }
        if (x < 0f || y < 0f) return "要给控件上的字，或给坐标 x、y。"
        return if (tap(svc, x, y)) afterAction("已点击 (${x.toInt()},${y.toInt()})") else "点击失败"
    }

    /** 从 ([x1],[y1]) 滑到 ([x2],[y2])。 */
    suspend fun swipe(x1: Float, y1: Float, x2: Float, y2: Float): String {
        val svc = service() ?: return NOT_READY
        val path = Path().apply {
            moveTo(x1, y1)
            lineTo(x2, y2)
        }
        return if (gesture(svc, path, 350)) afterAction("已滑动") else "滑动失败"
    }

    /** 向输入框填字：先用有焦点的输入框，否则用提示或现有文字含 [hint] 的第一个输入框。 */
    suspend fun setText(text: String, hint: String): String {
        val svc = service() ?: return NOT_READY
        val root = svc.rootInActiveWindow ?: return "读不到当前界面。"
        val focused = root.findFocus(AccessibilityNodeInfo.FOCUS_INPUT)?.takeIf { it.isEditable }
        val target = focused ?: run {
            val editables = mutableListOf<AccessibilityNodeInfo>()
            walk(root, 0) { node, _ -> if (node.isEditable) editables += node }
            editables.firstOrNull {
                hint.isBlank() || label(it).contains(hint, true) ||
                    (Build.VERSION.SDK_INT >= 26 && it.hintText?.toString().orEmpty().contains(hint, true))
            }
        } ?: return "当前界面没有输入框。"
        val args = Bundle().apply {
            putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, text)
        }
        return if (target.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, args)) afterAction("已填入") else "填字失败"
    }

    /** 系统键：back / home / recents。 */
    fun key(name: String): String {
        val svc = service() ?: return NOT_READY
        val action = when (name.trim().lowercase()) {
            "back", "返回" -> AccessibilityService.GLOBAL_ACTION_BACK
            "home", "主页", "桌面" -> AccessibilityService.GLOBAL_ACTION_HOME
            "recents", "最近", "多任务" -> AccessibilityService.GLOBAL_ACTION_RECENTS
            else -> return "不认识的按键：$name（可用 back / home / recents）"
        }
        return if (svc.performGlobalAction(action)) "已按 $name" else "按键失败"
    }

    /**
     * 一次跑多步：`click:登录 | wait:120 | type:你好 | key:back | swipe:100,800,100,200`。
     * 每步记一行结果，最后带上新界面。
     */
    suspend fun runScript(raw: String): String {
        if (service() == null) return NOT_READY
        val steps = raw.split('|').map { it.trim() }.filter { it.isNotBlank() }
        if (steps.isEmpty()) return "没有步骤。例：click:登录 | wait:120 | type:你好"
        val log = steps.map { step ->
            val cmd = step.substringBefore(':').trim().lowercase()
            val arg = step.substringAfter(':', "").trim()
            val result = when (cmd) {
                "click" -> click(arg, -1f, -1f)
                "wait" -> {
                    delay(arg.toLongOrNull()?.coerceIn(0L, 10_000L) ?: 300L)
                    "已等待"
                }
                "type" -> setText(arg, "")
                "key" -> key(arg)
                "swipe" -> {
                    val n = arg.split(',').mapNotNull { it.trim().toFloatOrNull() }
                    if (n.size == 4) swipe(n[0], n[1], n[2], n[3]) else "swipe 要 x1,y1,x2,y2"
                }
                else -> "不认识的步骤"
            }
            "$step → " + result.lineSequence().first()
        }
        return log.joinToString("\n") + "\n" + dump()
    }

    private suspend fun afterAction(message: String): String {
        // Give the app a moment to draw the screen the action leads to.
        delay(350)
        return message + "\n" + dump()
    }

    private suspend fun tap(svc: AccessibilityService, x: Float, y: Float): Boolean =
        gesture(svc, Path().apply { moveTo(x, y) }, 60)

    private suspend fun gesture(svc: AccessibilityService, path: Path, durationMs: Long): Boolean {
        val description = GestureDescription.Builder()
            .addStroke(GestureDescription.StrokeDescription(path, 0, durationMs))
            .build()
        return withTimeoutOrNull(3_000) {
            suspendCancellableCoroutine { cont ->
                val callback = object : AccessibilityService.GestureResultCallback() {
                    override fun onCompleted(gestureDescription: GestureDescription?) {
                        if (cont.isActive) cont.resume(true)
                    }

                    override fun onCancelled(gestureDescription: GestureDescription?) {
                        if (cont.isActive) cont.resume(false)
                    }
                }
                if (!svc.dispatchGesture(description, callback, null) && cont.isActive) cont.resume(false)
            }
        } ?: false
    }

    /** 控件的字：文字优先，没有就用内容描述；压成一行，最多 40 字。 */
    private fun label(node: AccessibilityNodeInfo): String =
        (node.text?.toString()?.takeIf { it.isNotBlank() } ?: node.contentDescription?.toString().orEmpty())
            .replace(Regex("\\s+"), " ").trim().take(40)

    /** 字完全相同的控件优先，其次是含有这些字的第一个可见控件。 */
    private fun findByText(root: AccessibilityNodeInfo, text: String): AccessibilityNodeInfo? {
        val all = mutableListOf<AccessibilityNodeInfo>()
        walk(root, 0) { node, _ -> if (node.isVisibleToUser && label(node).isNotBlank()) all += node }
        return all.firstOrNull { label(it).equals(text, true) }
            ?: all.firstOrNull { label(it).contains(text, true) }
    }

    private fun walk(node: AccessibilityNodeInfo, depth: Int, visit: (AccessibilityNodeInfo, Int) -> Unit) {
        visit(node, depth)
        if (depth >= 40) return
        for (i in 0 until node.childCount) {
            node.getChild(i)?.let { walk(it, depth + 1, visit) }
        }
    }
}
