/*
 * A workflow whose definition is kept as raw JSON text, defaulting to an empty object, a manual
 * trigger and enabled.
 */
package com.mz.game.data.remote.dto

data class AiWorkflowDto(
    val id: String = "",
    val name: String = "",
    val triggerType: String = "manual",
    val definitionJson: String = "{}",
    val enabled: Boolean = true,
    val createdAt: Long = 0L,
    val updatedAt: Long = 0L
)
