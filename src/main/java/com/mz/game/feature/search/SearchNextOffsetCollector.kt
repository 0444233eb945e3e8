/*
 * Turns a stream of Boolean signals into paged software loads: each true emission asks
 * loadSoftwarePage for the page at the current nextOffset cursor with append on. It holds the same
 * MutableState objects as the initial search, so the paging, loading and error states it updates
 * are the ones the first load set.
 */
package com.mz.game.feature.search

import androidx.compose.runtime.MutableState

import com.mz.game.data.repository.SoftwareRepository
import com.mz.game.domain.model.SoftwareDisplayItem

import kotlinx.coroutines.flow.FlowCollector

/** 收到 true 时按 nextOffset 游标追加加载下一页 */
internal class SearchNextOffsetCollector(
    private val nextOffset: MutableState<Int>,
    private val softwareRepository: SoftwareRepository,
    private val appliedQuery: MutableState<String>,
    private val games: MutableState<List<SoftwareDisplayItem>>,
    private val total: MutableState<Int>,
    private val currentPage: MutableState<Int>,
    private val totalPages: MutableState<Int>,
    private val hasMore: MutableState<Boolean>,
    private val errorMessage: MutableState<String?>,
    private val initialLoading: MutableState<Boolean>,
    private val loadingMore: MutableState<Boolean>,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // False emissions return at once and start no request.
        if (!value) return
        // Both the nextOffset holder and its current value are passed, so the page starts where
        // the cursor points at the moment of this emission.
        loadSoftwarePage(
            softwareRepository,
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
            nextOffset.value,
            append = true,
        )
    }
}
