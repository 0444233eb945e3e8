/*
 * Starts a fresh software search by asking loadSoftwarePage for the page at offset 0 with append
 * off, writing into the same shared states that later paged loads extend.
 */
package com.mz.game.feature.search

import androidx.compose.runtime.MutableState

import com.mz.game.data.repository.SoftwareRepository
import com.mz.game.domain.model.SoftwareDisplayItem

internal suspend fun searchSoftwareJob(
    repository: SoftwareRepository,
    appliedQuery: MutableState<String>,
    games: MutableState<List<SoftwareDisplayItem>>,
    total: MutableState<Int>,
    currentPage: MutableState<Int>,
    totalPages: MutableState<Int>,
    hasMore: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    initialLoading: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>,
    nextOffset: MutableState<Int>,
) {
    // Offset 0 and append = false set this call apart from the collector's, which passes
    // nextOffset.value and append = true.
    loadSoftwarePage(
        repository,
        appliedQuery,
        games,
        total,
        currentPage,
        totalPages,
        hasMore,
        errorMessage,
        initialLoading,
        loadingMore,
        nextOffset,
        0,
        append = false,
    )
}
