/*
 * A click handler that marks a draft as pending removal by storing it in removing; it deletes
 * nothing itself.
 */
package com.mz.game.feature.assistant.character

import androidx.compose.runtime.MutableState
import com.mz.game.data.remote.dto.AiMarketDraftDto

internal class RemoveDraftAction(
    private val draft: AiMarketDraftDto,
    private val removing: MutableState<AiMarketDraftDto?>,
) : () -> Unit {
    override fun invoke() {
        removing.value = draft
    }
}
