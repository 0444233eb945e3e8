/*
 * Pairs a conversation id with a character id that defaults to an empty string.
 */
package com.mz.game.data.repository

data class AiDraftImportResult(
    val conversationId: String,
    val characterId: String = "",
)
