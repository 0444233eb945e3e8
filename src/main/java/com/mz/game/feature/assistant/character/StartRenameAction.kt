/*
 * A click handler that selects a draft for renaming.
 */
package com.mz.game.feature.assistant.character

import androidx.compose.runtime.MutableState
import com.mz.game.data.remote.dto.AiMarketDraftDto

internal class RenameDraftAction(
    private val draft: AiMarketDraftDto,
    private val renaming: MutableState<AiMarketDraftDto?>,
    private val renameError: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        renaming.value = draft
        // Clearing the error keeps a message from an earlier rename attempt from showing for the
        // newly chosen draft.
        renameError.value = null
    }
}
