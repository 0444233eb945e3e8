/*
 * Request body for upserting a workflow; it defaults to a null id, a manual trigger, an empty
 * definition and enabled.
 */
package com.mz.game.data.remote.dto

data class AiWorkflowUpsertRequest(
    val id: String? = null,
    val name: String = "",
    val triggerType: String = "manual",
    val definition: Map<String, String> = emptyMap(),
    val enabled: Boolean = true
)
