/*
 * Response holding a success flag, a list of workflows and optional error text.
 */
package com.mz.game.data.remote.dto

data class AiWorkflowListResponse(
    val success: Boolean = false,
    val workflows: List<AiWorkflowDto> = emptyList(),
    val error: String? = null
)
