/*
 * Renders one draft row of a lazy list: the index picks a draft from items, and HomeDraftCard gets
 * a click handler that hands that draft's id to onDraftClick.
 */
package com.mz.game.feature.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.mz.game.data.remote.dto.AiMarketDraftDto

internal class DraftMarketItemContent(
    private val items: List<AiMarketDraftDto>,
    private val onDraftClick: (String) -> Unit
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        val draft = items[index]
        HomeDraftCard(
            draft = draft,
            onClick = { onDraftClick(draft.id) }
        )
    }
}
