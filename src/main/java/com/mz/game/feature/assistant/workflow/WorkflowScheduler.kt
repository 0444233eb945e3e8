/*
 * Computes the next firing time for schedule-triggered workflows and registers it as a one-shot
 * wake-up alarm that broadcasts to WorkflowAlarmReceiver. Each workflow has one PendingIntent
 * keyed by the hash of its id, so schedule cancels the previous alarm before setting a new one.
 * nextTime chooses between a fixed date-time, an interval from now, or a small cron subset.
 * rescheduleAll registers alarms again for every enabled schedule workflow in the store.
 */
package com.mz.game.feature.assistant.workflow

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

object WorkflowScheduler {
    fun rescheduleAll(context: Context) {
        val app = context.applicationContext
        WorkflowEngine.get(app).store.enabled("schedule").forEach { workflow ->
            schedule(app, workflow)
        }
    }

    fun schedule(context: Context, workflow: AssistantWorkflow) {
        // Cancelling first means a disabled or retyped workflow loses its old alarm even though
        // the checks below return early.
        cancel(context, workflow.id)
        if (!workflow.enabled || workflow.triggerType != "schedule") return
        val triggerAt = nextTime(workflow) ?: return
        if (triggerAt - System.currentTimeMillis() < 0) return
        val manager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        manager.setAndAllowWhileIdle(
            AlarmManager.RTC_WAKEUP,
            triggerAt,
            pending(context, workflow.id)
        )
    }

    fun cancel(context: Context, workflowId: String) {
        val manager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        manager.cancel(pending(context, workflowId))
    }

    fun nextTime(workflow: AssistantWorkflow): Long? {
        val config = workflow.triggerConfig
        // An explicit "false" in the trigger config stops scheduling while the workflow itself
        // stays enabled.
        if (config["enabled"] == "false") return null
        // A missing or blank schedule_type falls back to cron.
        val type = config["schedule_type"]?.ifBlank { "cron" } ?: "cron"
        return when (type) {
            "specific_time" -> config["specific_time"]?.let { parseDateTime(it) }
            "interval" -> {
                // A missing or unparsable interval defaults to 15 minutes, and anything under a
                // minute is raised, e.g. 5000 becomes 60000.
                val interval = (config["interval_ms"]?.toLongOrNull() ?: 15 * 60 * 1000L)
                    .coerceAtLeast(60 * 1000L)
                System.currentTimeMillis() + interval
            }
            else -> nextCron(config["cron_expression"].orEmpty().ifBlank { defaultDailyCron(config) })
        }
    }

    /**
     * Builds a daily cron from the hour and minute keys, defaulting to 09:00; e.g. hour 18, minute
     * 30 gives "30 18 * * *".
     */
    private fun defaultDailyCron(config: Map<String, String>): String {
        val hour = config["hour"]?.toIntOrNull() ?: 9
        val minute = config["minute"]?.toIntOrNull() ?: 0
        return "$minute $hour * * *"
    }

    private fun pending(context: Context, workflowId: String): PendingIntent {
        val intent = Intent(context, WorkflowAlarmReceiver::class.java)
            .putExtra(WorkflowAlarmReceiver.EXTRA_WORKFLOW_ID, workflowId)
        // Using the hash of the id as request code gives each workflow its own PendingIntent,
        // which lets cancel match the alarm set by schedule.
        return PendingIntent.getBroadcast(
            context,
            workflowId.hashCode(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    private fun parseDateTime(raw: String): Long? {
        val formats = listOf("yyyy-MM-dd HH:mm", "yyyy-MM-dd'T'HH:mm", "yyyy-MM-dd HH:mm:ss")
        // Formats are tried in order and the first one that parses to a future instant wins; past
        // or unparsable values give null.
        return formats.firstNotNullOfOrNull { format ->
            runCatching { SimpleDateFormat(format, Locale.getDefault()).parse(raw)?.time }.getOrNull()
                ?.takeIf { it > System.currentTimeMillis() }
        }
    }

    // Supports only "m h * * *", "*/n * * * *" and "0 */n * * *"; other fields are ignored.
    private fun nextCron(expression: String): Long? {
        val parts = expression.trim().split(Regex("\\s+"))
        if (parts.size < 5) return null
        val minuteToken = parts[0]
        val hourToken = parts[1]
        // Daily fixed time is today at h:m, or tomorrow if that has passed, e.g. "30 9" at 10:00
        // gives 09:30 the next day.
        if (minuteToken.matches(Regex("\\d+")) && hourToken.matches(Regex("\\d+"))) {
            val calendar = Calendar.getInstance().apply {
                set(Calendar.HOUR_OF_DAY, hourToken.toInt())
                set(Calendar.MINUTE, minuteToken.toInt())
                set(Calendar.SECOND, 0)
                set(Calendar.MILLISECOND, 0)
            }
            if (calendar.timeInMillis <= System.currentTimeMillis()) {
                calendar.add(Calendar.DAY_OF_MONTH, 1)
            }
            return calendar.timeInMillis
        }
        if (minuteToken.startsWith("*/") && hourToken == "*") {
            val minutes = minuteToken.substring(2).toIntOrNull()?.coerceAtLeast(1) ?: return null
            val calendar = Calendar.getInstance().apply {
                add(Calendar.MINUTE, minutes)
                set(Calendar.SECOND, 0)
                set(Calendar.MILLISECOND, 0)
            }
            return calendar.timeInMillis
        }
        if (minuteToken == "0" && hourToken.startsWith("*/")) {
            val hours = hourToken.substring(2).toIntOrNull()?.coerceAtLeast(1) ?: return null
            val calendar = Calendar.getInstance().apply {
                add(Calendar.HOUR_OF_DAY, hours)
                set(Calendar.MINUTE, 0)
                set(Calendar.SECOND, 0)
                set(Calendar.MILLISECOND, 0)
            }
            return calendar.timeInMillis
        }
        return null
    }
}
