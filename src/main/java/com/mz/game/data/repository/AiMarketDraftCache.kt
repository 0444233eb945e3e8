/*
 * Process-wide holder for the latest draft list; empty updates keep the previous drafts.
 */
package com.mz.game.data.repository

import com.mz.game.data.remote.dto.AiMarketDraftDto

object AiMarketDraftCache {
    @Volatile
    var hotDrafts: List<AiMarketDraftDto> = emptyList()
        private set

    fun putHot(drafts: List<AiMarketDraftDto>) {
        if (drafts.isNotEmpty()) hotDrafts = drafts
    }
}
