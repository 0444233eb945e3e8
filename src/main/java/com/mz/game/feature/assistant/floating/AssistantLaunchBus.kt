package com.mz.game.feature.assistant.floating

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * 「打开助手」请求：MainActivity 收到 OPEN_ASSISTANT、外部分享进来时发出，主界面据此打开助手页。
 * 主界面按电平读 [openAssistantFlow]（变成 true 时打开）；再次请求时先落回 false 再置 true，
 * 这样关掉助手后的下一次请求还能再打开它。
 */
object AssistantLaunchBus {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val request = MutableStateFlow(false)

    val openAssistantFlow: StateFlow<Boolean> = request.asStateFlow()

    /** 请求打开助手页。 */
    fun requestAssistant() {
        if (!request.value) {
            request.value = true
            return
        }
        request.value = false
        scope.launch {
            // One frame or so, so the shell sees the drop before the next rise.
            delay(100)
            request.value = true
        }
    }
}
