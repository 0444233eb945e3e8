package com.mz.game.feature.assistant.runtime

import android.content.Context
import com.mz.game.data.repository.AiRepository
import com.mz.game.feature.assistant.workflow.WorkflowComposer

// The workflow tools of the assistant's tool host. Their specs join AgentToolHost.buildCoreTools()
// (AgentToolHost.kt) once WorkflowComposer is in the build; this file is then deleted.
class AgentToolHost(
    private val context: Context,
    private val repository: AiRepository
) {
    val tools: List<AgentToolSpec> = listOf(
        spec(
            name = "create_workflow",
            description = "给用户设一条自动触发。用户说「打开抖音就回我」「打开微信就接着聊」时立刻用这个。" +
                "打开应用必须填 app。默认绑当前这条对话，让角色自己回，不要固定台词，不要朗读，不要开语音全屏。" +
                "别的聊天不会被触发。",
            properties = mapOf(
                "name" to ("string" to "名称，可空"),
                "trigger" to ("string" to "app_open / schedule / speech / manual，可空会按参数猜"),
                "app" to ("string" to "应用名或包名，打开应用触发必填，如抖音"),
                "message" to ("string" to "发给这条对话的提示，可空；打开应用默认是「（打开了抖音）」"),
                "conversation" to ("string" to "要绑定的历史对话 id 或标题，可空=当前这条"),
                "ask_ai" to ("string" to "false 才念固定的话；打开应用默认 true，让角色自己回"),
                "speak" to ("string" to "是否朗读，默认 false"),
                "popup" to ("string" to "是否跳出小窗，默认 true"),
                "hour" to ("string" to "定时的小时 0-23"),
                "minute" to ("string" to "定时的分钟 0-59"),
                "time" to ("string" to "定时，如 09:30"),
                "interval_minutes" to ("string" to "每隔多少分钟提醒一次"),
                "phrase" to ("string" to "语音口令"),
                "enabled" to ("string" to "是否立即启用，默认 true")
            ),
            function = { args -> WorkflowComposer.create(context, args) }
        ),
        spec(
            name = "list_workflows",
            description = "列出已经设好的工作流",
            properties = emptyMap(),
            function = { WorkflowComposer.list(context) }
        ),
        spec(
            name = "delete_workflow",
            description = "删掉一条工作流",
            properties = mapOf("id" to ("string" to "名称或 id")),
            required = listOf("id"),
            function = { args ->
                val key = str(args, "id").ifBlank { str(args, "name") }
                WorkflowComposer.delete(context, key)
            }
        ),
        spec(
            name = "run_workflow",
            description = "马上跑一条已有的工作流",
            properties = mapOf("id" to ("string" to "名称或 id")),
            required = listOf("id"),
            function = { args ->
                val key = str(args, "id").ifBlank { str(args, "name") }
                WorkflowComposer.run(context, key)
            }
        )
    )
}
