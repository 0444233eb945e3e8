package com.mz.game.feature.assistant.character

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.mz.game.data.remote.dto.AiMarketDraftDto
import com.mz.game.feature.assistant.AssistantChatSession

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Content of the delete confirmation button. It keeps the state the click handler needs to close
 * the dialog and drop the draft from the local list.
 */
internal class DraftDeleteButtonContent(
    private val scope: CoroutineScope,
    private val session: AssistantChatSession,
    private val draft: AiMarketDraftDto,
    private val removing: MutableState<AiMarketDraftDto?>,
    private val drafts: SnapshotStateList<AiMarketDraftDto>,
    private val errorState: MutableState<String>,
) : Function2<Composer, Int, Unit> {
    override fun invoke(
        composer: Composer,
        changed: Int
    ) {
        // When the low two bits of changed equal 2, the caller reports no change. If the composer
        // is also skipping, the whole group is reused without rebuilding the handler.
        if ((changed and 3) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) traceEventStart(
                2052477013,
                changed,
                -1,
                "com.mz.game.feature.assistant.character.ChatDraftMarketPane.<anonymous>.<anonymous> (ChatDraftMarketScreen.kt:346)"
            )
            composer.startReplaceGroup(1372925511)
            // The handler is rebuilt only when the scope, session or draft instance changes. A new
            // removing, drafts or errorState object alone keeps the earlier handler.
            val invalid: Boolean =
                composer.changedInstance(this.scope) or composer.changedInstance(
                    this.session
                ) or composer.changedInstance(this.draft)
            var onClick: Any? = composer.rememberedValue()
            if (invalid || onClick === Composer.Empty) {
                // Closes the confirmation dialog, then deletes the draft remotely
                val value: () -> Unit = {
                    removing.value = null
                    scope.launch {
                        // On success, every list entry with this id is removed, duplicates
                        // included. On failure, a null message falls back to the fixed text.
                        session.repository.deleteMarketDraft(draft.id)
                            .onSuccess { drafts.removeAll { item -> item.id == draft.id } }
                            .onFailure { errorState.value = it.message ?: "下架失败" }
                    }
                }
                composer.updateRememberedValue(value)
                onClick = value
            }
            composer.endReplaceGroup()
            TextButton(
                onClick as Function0<Unit>,
                null,
                false,
                null,
                null,
                null,
                null,
                null,
                null,
                `ComposableSingletons$ChatDraftMarketScreenKt`.`lambda-7`,
                composer,
                805306368,
                510
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
