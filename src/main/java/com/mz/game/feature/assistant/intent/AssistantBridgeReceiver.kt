/*
 * Receives broadcasts and flattens their extras into a string map. A chat broadcast with non-blank
 * text is relaunched through AssistantBridgeActivity, and every other broadcast goes to
 * WorkflowEngine.
 */
package com.mz.game.feature.assistant.intent

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.mz.game.feature.assistant.workflow.WorkflowEngine

/** 广播入口：聊天请求转给 AssistantBridgeActivity，其余送入工作流。 */
class AssistantBridgeReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        intent ?: return
        val payload = buildMap<String, String> {
            intent.extras?.keySet()?.forEach { k -> put(k, intent.extras?.get(k)?.toString().orEmpty()) }
        }
        when (intent.action) {
            "com.mz.game.action.CHAT" -> {
                // A blank "text" falls back to "message"; if both are blank the chat broadcast is
                // dropped.
                val text = payload["text"].orEmpty().ifBlank { payload["message"].orEmpty() }
                if (text.isNotBlank()) {
                    context.startActivity(
                        Intent(context, AssistantBridgeActivity::class.java)
                            .setAction("com.mz.game.action.CHAT")
                            .putExtra("text", text)
                            .putExtra("auto_send", payload["auto_send"] != "false")
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                    )
                }
            }
            else -> {
                // Labels match AssistantBridgeActivity: only the TASKER action counts as "tasker".
                val source = if (intent.action == "com.mz.game.action.TASKER") "tasker" else "intent"
                WorkflowEngine.get(context).onExternal(source, payload)
            }
        }
    }
}
