/*
 * Saves the typed title and body in the local graph store and through the repository, then
 * refreshes the graph text, clears the inputs, reloads and preselects the new node as link source.
 */
package com.mz.game.feature.assistant.studio

import androidx.compose.runtime.MutableState
import com.mz.game.data.remote.dto.AiMemoryUpsertRequest
import com.mz.game.data.repository.AiRepository
import com.mz.game.feature.assistant.memory.MemoryGraphStore

internal suspend fun saveMemoryNode(
    repository: AiRepository,
    store: MemoryGraphStore,
    onReload: () -> Unit,
    title: MutableState<String>,
    body: MutableState<String>,
    graphText: MutableState<String>,
    fromId: MutableState<String>,
) {
    // A failed local upsert leaves the node id empty.
    val localId = runCatching { store.upsertNode(title.value, body.value) }.getOrDefault("")
    // A repository failure is not caught, so it skips every step below and leaves the inputs
    // filled.
    repository.upsertMemory(
        AiMemoryUpsertRequest(
            title = title.value,
            content = body.value,
        ),
    )
    graphText.value = store.dump()
    title.value = ""
    body.value = ""
    onReload()
    fromId.value = localId
}
