/*
 * Defines one workflow step with a random unique id, a type string that defaults to chat, and a
 * map of string settings.
 */
package com.mz.game.feature.assistant.workflow

import java.util.UUID

data class WorkflowStep(
    val id: String = UUID.randomUUID().toString(),
    var type: String = TYPE_CHAT,
    var config: Map<String, String> = linkedMapOf()
) {
    companion object {
        const val TYPE_CHAT = "chat"
        const val TYPE_SPEAK = "speak"
        const val TYPE_TOOL = "tool"
        const val TYPE_CONDITION = "condition"
        const val TYPE_EXTRACT = "extract"
        const val TYPE_LOGIC = "logic"
    }
}
