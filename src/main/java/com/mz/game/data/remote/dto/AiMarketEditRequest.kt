/*
 * Carries five editable text fields, each defaulting to an empty string.
 */
package com.mz.game.data.remote.dto

data class AiMarketEditRequest(
    val name: String = "",
    val summary: String = "",
    val persona: String = "",
    val greeting: String = "",
    val category: String = ""
)
