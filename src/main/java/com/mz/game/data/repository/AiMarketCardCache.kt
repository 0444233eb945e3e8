/*
 * Process-wide holder for the latest card list; empty updates keep the previous list.
 */
package com.mz.game.data.repository

import com.mz.game.data.remote.dto.AiMarketCardDto

object AiMarketCardCache {
    @Volatile
    var hotCards: List<AiMarketCardDto> = emptyList()
        private set

    fun putHot(cards: List<AiMarketCardDto>) {
        if (cards.isNotEmpty()) hotCards = cards
    }
}
