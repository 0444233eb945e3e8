package com.mz.game.feature.assistant.character

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.mz.game.data.remote.dto.AiMarketDraftDto
import com.mz.game.feature.assistant.AssistantChatSession

import kotlinx.coroutines.CoroutineScope

/**
 * Row content for the draft list. It remembers one callback per action for the item at index and
 * hands them to DraftMarketItem.
 */
class DraftItemContent(
    private val items: List<AiMarketDraftDto>,
    private val scope: CoroutineScope,
    private val session: AssistantChatSession,
    private val onImported: () -> Unit,
    private val pickIcon: ManagedActivityResultLauncher<*, *>,
    private val importingId: MutableState<String?>,
    private val error: MutableState<String?>,
    private val detail: MutableState<AiMarketDraftDto?>,
    private val iconTarget: MutableState<AiMarketDraftDto?>,
    private val renaming: MutableState<AiMarketDraftDto?>,
    private val renameError: MutableState<String?>,
    private val removing: MutableState<AiMarketDraftDto?>,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override operator fun invoke(
        itemScope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        // Mark the item scope and index as changed/unchanged when the caller left them uncertain
        var dirty = changed
        // Bits 1–2 hold the state of itemScope, and 0 means the caller left it uncertain. It is
        // then compared here and marked 4 (changed) or 2 (same). Bits 4–5 do the same for index
        // with 32 and 16.
        if ((changed and 6) == 0) {
            dirty = dirty or (if (composer.changed(itemScope)) 4 else 2)
        }
        if ((changed and 48) == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // The row is skipped only when the bits under mask 147 equal 146, meaning itemScope and
        // index are reported unchanged and the force bit is clear, and the composer allows
        // skipping.
        if ((dirty and 147) == 146 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) traceEventStart(
                -632812321,
                dirty,
                -1,
                "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)"
            )
            // index comes from the lazy list and must be valid for items.
            val it: AiMarketDraftDto = items[index]
            composer.startReplaceGroup(241061797)
            // Busy is recomputed on each run from importingId, so it changes without rebuilding
            // any callback.
            val busy: Boolean = importingId.value == it.id
            composer.startReplaceGroup(-962051478)
            // onImported is keyed with changed, which uses equality; the other keys use instance
            // identity.
            val invalidImport: Boolean =
                composer.changedInstance(this.scope) or composer.changedInstance(
                    this.session
                ) or composer.changed(this.onImported) or composer.changedInstance(
                    it
                )
            var rememberedImport: Any? = composer.rememberedValue()
            val onImport: Function0<Unit>
            // Composer.Empty means nothing has been remembered yet in this slot. This holds on
            // first composition, so the action is created then too.
            if (invalidImport || rememberedImport === Composer.Empty) {
                val value: Any? = ImportDraftAction(
                    it,
                    this.scope,
                    this.importingId,
                    this.error,
                    this.session,
                    this.detail,
                    this.onImported
                )
                composer.updateRememberedValue(value)
                rememberedImport = value
            }
            onImport = rememberedImport as Function0<Unit>
            composer.endReplaceGroup()
            composer.startReplaceGroup(-962049459)
            // The detail state is captured but is not a key, so replacing only that object keeps
            // the old action.
            val invalidDetail: Boolean =
                composer.changedInstance(this.scope) or composer.changedInstance(
                    this.session
                ) or composer.changedInstance(it)
            var rememberedDetail: Any? = composer.rememberedValue()
            val onOpenDetail: Function0<Unit>
            if (invalidDetail || rememberedDetail === Composer.Empty) {
                val value: Any? =
                    OpenDraftDetailAction(this.scope, this.session, it, this.detail)
                composer.updateRememberedValue(value)
                rememberedDetail = value
            }
            onOpenDetail = rememberedDetail as Function0<Unit>
            composer.endReplaceGroup()
            composer.startReplaceGroup(-962039447)
            // iconTarget is captured but not keyed; only the draft and launcher rebuild this
            // action.
            val invalidIcon: Boolean =
                composer.changedInstance(it) or composer.changedInstance(
                    this.pickIcon
                )
            var rememberedIcon: Any? = composer.rememberedValue()
            val onPickIcon: Function0<Unit>
            if (invalidIcon || rememberedIcon === Composer.Empty) {
                val value: Any? =
                    PickDraftIconAction(it, this.pickIcon, this.iconTarget)
                composer.updateRememberedValue(value)
                rememberedIcon = value
            }
            onPickIcon = rememberedIcon as Function0<Unit>
            composer.endReplaceGroup()
            composer.startReplaceGroup(-962034657)
            // These are keyed on identity, so a new draft object with the same id still recreates
            // the rename and remove actions.
            val invalidRename: Boolean = composer.changedInstance(it)
            var rememberedRename: Any? = composer.rememberedValue()
            val onRename: Function0<Unit>
            if (invalidRename || rememberedRename === Composer.Empty) {
                val value: Any? = RenameDraftAction(it, this.renaming, this.renameError)
                composer.updateRememberedValue(value)
                rememberedRename = value
            }
            onRename = rememberedRename as Function0<Unit>
            composer.endReplaceGroup()
            composer.startReplaceGroup(-962030264)
            val invalidRemove: Boolean = composer.changedInstance(it)
            var rememberedRemove: Any? = composer.rememberedValue()
            val onRemove: Function0<Unit>
            if (invalidRemove || rememberedRemove === Composer.Empty) {
                val value: Any? = RemoveDraftAction(it, this.removing)
                composer.updateRememberedValue(value)
                rememberedRemove = value
            }
            onRemove = rememberedRemove as Function0<Unit>
            composer.endReplaceGroup()
            // Passing 0 marks every argument as uncertain, so DraftMarketItem compares each one
            // itself.
            DraftMarketItem(
                it,
                busy,
                onImport,
                onOpenDetail,
                onPickIcon,
                onRename,
                onRemove,
                composer,
                0
            )
            // This closes the outer group opened before the busy check. It must pair with that
            // group on every non-skipped pass.
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
