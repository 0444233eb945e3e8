/*
 * Describes one tag by its text fields; tagType falls back to CUSTOM.
 */
package com.mz.game.data.remote.dto

data class AiMarketTagDto(
    val name: String = "",
    val description: String = "",
    val promptContent: String = "",
    val tagType: String = "CUSTOM"
)
