/*
 * One preview line of a draft, pairing a role with its text.
 */
package com.mz.game.data.remote.dto

data class AiMarketDraftLineDto(
    val role: String = "",
    val content: String = ""
)
