/*
 * Links two memory nodes by the ids and relation in Compose state, ignoring any failure, then
 * refreshes the graph text from the store's dump.
 */
package com.mz.game.feature.assistant.studio

import androidx.compose.runtime.MutableState
import com.mz.game.feature.assistant.memory.MemoryGraphStore

internal suspend fun linkMemoryNodes(
    store: MemoryGraphStore,
    fromId: MutableState<String>,
    toId: MutableState<String>,
    relation: MutableState<String>,
    graphText: MutableState<String>,
) {
    runCatching { store.link(fromId.value, toId.value, relation.value) }
    graphText.value = store.dump()
}
