/*
 * One page of drafts, plus whether more pages remain.
 */
package com.mz.game.data.repository

import com.mz.game.data.remote.dto.AiMarketDraftDto

data class AiMarketDraftPage(
    val drafts: List<AiMarketDraftDto> = emptyList(),
    val hasMore: Boolean = false,
)
