/*
 * Receives scheduled alarm broadcasts and starts the named workflow through the engine, marking
 * the run as coming from the schedule.
 */
package com.mz.game.feature.assistant.workflow

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class WorkflowAlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        val workflowId = intent?.getStringExtra(EXTRA_WORKFLOW_ID).orEmpty()
        // Broadcasts without a workflow id, including a null intent, are dropped.
        if (workflowId.isBlank()) return
        WorkflowEngine.get(context).runById(
            workflowId,
            WorkflowRun(source = "schedule", extras = mapOf("source" to "schedule"))
        )
    }

    companion object {
        const val EXTRA_WORKFLOW_ID = "workflow_id"
    }
}
