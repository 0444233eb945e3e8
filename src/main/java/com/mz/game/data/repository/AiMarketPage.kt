/*
 * One page of market cards, whether more follow, and category names.
 */
package com.mz.game.data.repository

import com.mz.game.data.remote.dto.AiMarketCardDto

data class AiMarketPage(
    val cards: List<AiMarketCardDto> = emptyList(),
    val hasMore: Boolean = false,
    val categories: List<String> = emptyList(),
)
