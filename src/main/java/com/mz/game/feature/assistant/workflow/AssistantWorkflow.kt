/*
 * Holds one assistant workflow's settings, trigger, actions, steps and run statistics as a mutable
 * data class, and builds a short display label for its trigger. Which triggerConfig keys matter
 * depends on triggerType, which is compared against the companion constants.
 */
package com.mz.game.feature.assistant.workflow

data class AssistantWorkflow(
    val id: String,
    var name: String = "",
    var description: String = "",
    var enabled: Boolean = true,
    var triggerType: String = TRIGGER_MANUAL,
    var triggerConfig: MutableMap<String, String> = mutableMapOf(),
    var prompt: String = "",
    var speakReply: Boolean = false,
    var openVoice: Boolean = false,
    var directMessage: Boolean = false,
    var conversationId: String = "",
    var conversationTitle: String = "",
    var characterId: String = "",
    var toolName: String = "",
    var toolArguments: String = "",
    var taskerTask: String = "",
    var nodes: MutableList<WorkflowStep> = mutableListOf(),
    var createdAt: Long = System.currentTimeMillis(),
    var updatedAt: Long = System.currentTimeMillis(),
    var lastRunAt: Long = 0L,
    var lastStatus: String = "",
    var runCount: Int = 0
) {
    /**
     * Trigger types are plain strings, so an unrecognised value is not rejected; triggerLabel
     * shows it as-is.
     */
    companion object {
        const val TRIGGER_MANUAL = "manual"
        const val TRIGGER_APP_OPEN = "app_open"
        const val TRIGGER_SCHEDULE = "schedule"
        const val TRIGGER_SPEECH = "speech"
        const val TRIGGER_INTENT = "intent"
        const val TRIGGER_TASKER = "tasker"

        const val SCHEDULE_INTERVAL = "interval"
        const val SCHEDULE_SPECIFIC = "specific_time"
        const val SCHEDULE_CRON = "cron"
    }

    /**
     * Joins a type label and a type-specific detail with a middle dot; manual, intent and tasker
     * triggers, and blank details, give the type label alone.
     */
    fun triggerLabel(): String {
        val detail = when (triggerType) {
            TRIGGER_APP_OPEN -> {
                // 优先显示应用名称，其次包名，否则按冷启动开关显示
                triggerConfig["label"]?.takeIf { it.isNotBlank() }
                    ?: triggerConfig["package"]?.takeIf { it.isNotBlank() }
                    ?: run {
                        // Only the exact string "true" counts as cold start; a missing key counts
                        // as false.
                        val isCold = triggerConfig["cold_start"] == "true"
                        if (isCold) "冷启动" else "任意应用"
                    }
            }
            // Precedence is cron expression, then specific time, then interval. An interval of
            // 90000 ms floors to 1 minute, and a non-numeric value shows 0 minutes.
            TRIGGER_SCHEDULE -> triggerConfig["cron_expression"]
                ?: triggerConfig["specific_time"]
                ?: triggerConfig["interval_ms"]?.let {
                    "${(it.toLongOrNull() ?: 0L) / 60000}分钟"
                }
            TRIGGER_SPEECH -> triggerConfig["phrase"]
            else -> null
        }
        val typeLabel = when (triggerType) {
            TRIGGER_MANUAL -> "手动"
            TRIGGER_APP_OPEN -> "打开应用"
            TRIGGER_SCHEDULE -> "定时"
            TRIGGER_SPEECH -> "语音"
            TRIGGER_INTENT -> "Intent"
            TRIGGER_TASKER -> "Tasker"
            else -> triggerType
        }
        return if (detail.isNullOrBlank()) typeLabel else "$typeLabel · $detail"
    }
}
