/*
 * Bridges a Boolean flow to paging: each emitted true runs loadFilePage for the next page, and
 * false is ignored. The collector owns no data of its own. It holds the caller's Compose state
 * holders and the optional platform filter, and hands them all to loadFilePage on every call.
 * Because collect calls emit one value at a time, a later true is handled only after the current
 * call returns.
 */
package com.mz.game.feature.upload

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.mz.game.data.remote.dto.UserFileDto
import com.mz.game.data.repository.SoftwareRepository
import com.mz.game.domain.model.SoftwarePlatform
import kotlinx.coroutines.flow.FlowCollector

/** 收到 true 时加载下一页（非刷新）。 */
internal class CloudFilePickerLoadPageCollector(
    private val softwareRepository: SoftwareRepository,
    private val platformFilter: SoftwarePlatform?,
    private val loading: MutableState<Boolean>,
    private val errorMessage: MutableState<String?>,
    private val loadingMore: MutableState<Boolean>,
    private val hasMore: MutableState<Boolean>,
    private val nextServerOffset: MutableIntState,
    private val appliedQuery: MutableState<String>,
    private val files: MutableState<List<UserFileDto>>,
    private val total: MutableIntState,
) : FlowCollector<Boolean> {
    /**
     * emit returns only once loadFilePage has returned, so each true produces exactly one page
     * request.
     */
    override suspend fun emit(value: Boolean) {
        if (value) {
            // refresh = false asks for the following page instead of starting over, which is what
            // distinguishes this from a refresh.
            loadFilePage(
                softwareRepository,
                platformFilter,
                loading,
                errorMessage,
                loadingMore,
                hasMore,
                nextServerOffset,
                appliedQuery,
                files,
                total,
                refresh = false,
            )
        }
    }
}
