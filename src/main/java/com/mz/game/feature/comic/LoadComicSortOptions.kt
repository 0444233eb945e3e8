package com.mz.game.feature.comic

import androidx.compose.runtime.MutableState
import com.mz.game.data.remote.dto.ExternalHubCatalog
import com.mz.game.data.remote.dto.ExternalSortOptionDto
import com.mz.game.data.repository.ExternalResourceRepository

/**
 * Loads the comic hub's sort options, falling back to the built-in comic hub when
 * none is found or its options are empty.
 */
internal suspend fun loadComicSortOptions(
    hubRepository: ExternalResourceRepository,
    sortOptionsState: MutableState<List<ExternalSortOptionDto>>,
) {
    // Only a successful fetch writes the state. On failure the previous options stay.
    hubRepository.fetchHubCatalog()
        .onSuccess { hubs ->
            val hub = hubs.firstOrNull { it.isComicHub } ?: ExternalHubCatalog.getFallbackComicHub()
            // A comic hub with null or empty options also falls back to the built-in hub's
            // options, and to an empty list if those are null.
            sortOptionsState.value = hub.sortOptions.orEmpty()
                .ifEmpty { ExternalHubCatalog.getFallbackComicHub().sortOptions ?: emptyList() }
        }
}
