/*
 * Bundles a tool's name, description, parameter map and required keys with a suspending
 * JsonObject-to-String handler.
 */
package com.mz.game.feature.assistant.runtime

import com.google.gson.JsonObject

data class AgentToolSpec(
    val name: String,
    val description: String,
    val properties: Map<String, Pair<String, String>>,
    val required: List<String> = emptyList(),
    val execute: suspend (JsonObject) -> String
)
