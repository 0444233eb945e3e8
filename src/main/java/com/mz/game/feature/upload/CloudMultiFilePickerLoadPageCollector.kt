/*
 * Multi-select counterpart of the single-select page collector, with the same flow-to-paging
 * bridge. There is no platform filter. Two extra state holders are passed through: the
 * selected-file map by id and the set of locally selected ids. These go to loadMultiFilePage along
 * with the loading, error, offset, query, list and total states. Each emitted true triggers one
 * call, false does nothing, and emissions are handled strictly in sequence.
 */
package com.mz.game.feature.upload

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.mz.game.data.remote.dto.UserFileDto
import com.mz.game.data.repository.SoftwareRepository
import kotlinx.coroutines.flow.FlowCollector

/** 多选版本：收到 true 时加载下一页（非刷新）。 */
internal class CloudMultiFilePickerLoadPageCollector(
    private val softwareRepository: SoftwareRepository,
    private val loading: MutableState<Boolean>,
    private val errorMessage: MutableState<String?>,
    private val loadingMore: MutableState<Boolean>,
    private val hasMore: MutableState<Boolean>,
    private val nextServerOffset: MutableIntState,
    private val appliedQuery: MutableState<String>,
    private val files: MutableState<List<UserFileDto>>,
    private val selectedFileById: MutableState<Map<String, UserFileDto>>,
    private val localSelectedIds: MutableState<Set<String>>,
    private val total: MutableIntState,
) : FlowCollector<Boolean> {
    /**
     * Suspends for the whole loadMultiFilePage call, so the next collected value waits until it
     * returns.
     */
    override suspend fun emit(value: Boolean) {
        if (value) {
            // Both selection holders are passed every time, so the function sees the selection as
            // it stands when the page loads.
            loadMultiFilePage(
                softwareRepository,
                loading,
                errorMessage,
                loadingMore,
                hasMore,
                nextServerOffset,
                appliedQuery,
                files,
                selectedFileById,
                localSelectedIds,
                total,
                refresh = false,
            )
        }
    }
}
