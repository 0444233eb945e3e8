/*
 * Bundles a card's name, summary and persona as input for classification.
 */
package com.mz.game.data.remote.dto

data class AiMarketClassifyRequest(
    val name: String = "",
    val summary: String = "",
    val persona: String = ""
)
