/*
 * Composes one row of a lazy draft list. It reads the draft at the given index and derives a busy
 * flag from the shared importing id. It then builds remembered action objects for import, detail,
 * icon picking, rename and removal, and hands the draft, the flag and the actions to
 * DraftMarketItem. The actions receive the caller's shared state holders, so this row only wires
 * them together and keeps no state of its own.
 */
package com.mz.game.feature.assistant.character

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.mz.game.data.remote.dto.AiMarketDraftDto
import com.mz.game.feature.assistant.AssistantChatSession

import kotlinx.coroutines.CoroutineScope

internal class DraftItemContent(
    private val items: List<AiMarketDraftDto>,
    private val scope: CoroutineScope,
    private val session: AssistantChatSession,
    private val onImported: () -> Unit,
    private val pickIcon: ManagedActivityResultLauncher<String, Uri?>,
    private val importingId: MutableState<String?>,
    private val error: MutableState<String?>,
    private val detail: MutableState<AiMarketDraftDto?>,
    private val iconTarget: MutableState<AiMarketDraftDto?>,
    private val renaming: MutableState<AiMarketDraftDto?>,
    private val renameError: MutableState<String?>,
    private val removing: MutableState<AiMarketDraftDto?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope, index: Int) {
        // The index must lie within items; an out-of-range index throws.
        val it: AiMarketDraftDto = items[index]
        // A row counts as busy when its draft id equals importingId, so a running import marks
        // that draft's row.
        val busy: Boolean = importingId.value == it.id
        // onImported is keyed by equality; the other keys by instance.
        val onImport = remember(scope, session, onImported, it) {
            ImportDraftAction(it, scope, importingId, error, session, detail, onImported)
        }
        // Opening detail is rebuilt only when scope, session or the draft changes.
        val onOpenDetail = remember(scope, session, it) { OpenDraftDetailAction(scope, session, it, detail) }
        // The icon, rename and remove actions depend only on the draft (and the launcher for
        // icons), so they survive recompositions until the item at this index changes.
        val onPickIcon = remember(it, pickIcon) { PickDraftIconAction(it, pickIcon, iconTarget) }
        val onRename = remember(it) { RenameDraftAction(it, renaming, renameError) }
        val onRemove = remember(it) { RemoveDraftAction(it, removing) }
        DraftMarketItem(it, busy, onImport, onOpenDetail, onPickIcon, onRename, onRemove)
    }
}
