/*
 * Editable tag fields; id defaults to null and tagType to CUSTOM.
 */
package com.mz.game.feature.assistant.character

internal data class TagDraft(
    val id: String? = null,
    val name: String = "",
    val description: String = "",
    val promptContent: String = "",
    val tagType: String = "CUSTOM"
)
