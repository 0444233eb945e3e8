/*
 * Carries the editable character fields sent to the remote service; tags are sent as plain id
 * strings rather than the full tag objects held by AiCharacterDto.
 */
package com.mz.game.data.remote.dto

data class AiCharacterUpsertRequest(
    val id: String? = null,
    val name: String = "",
    val persona: String = "",
    val greeting: String = "",
    val isActive: Boolean = false,
    val replacePrompt: Boolean = true,
    val tagIds: List<String> = emptyList()
)
