package com.mz.game.data.remote.dto

/**
 * One server-side AI action: app and actionCode pick the prompt, variables fill it. Null optional
 * fields are left out of the JSON, so the server uses its own defaults.
 */
data class AiRunRequest(
    val app: String,
    val actionCode: String,
    val variables: Map<String, String> = emptyMap(),
    val model: String? = null,
    val vendorId: String? = null,
    val spaceId: String? = null,
    val userId: String? = null,
    val includeReasoning: Boolean? = null
)
