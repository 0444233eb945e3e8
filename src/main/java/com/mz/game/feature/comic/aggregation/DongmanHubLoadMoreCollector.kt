/*
 * Collects a Boolean flow and loads the next page on each true value; false is ignored. Paging
 * always uses the keyword and channel captured at construction.
 */
package com.mz.game.feature.comic.aggregation

import android.content.Context

import com.mz.game.data.repository.DongmanRepository

import kotlinx.coroutines.flow.FlowCollector

/** 收到 true 时加载下一页 */
internal class DongmanHubLoadMoreCollector(
    private val state: DongmanHubState,
    private val appliedKeyword: String,
    private val repository: DongmanRepository,
    private val context: Context,
    private val selectedChannelId: Int,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (value) {
            // A collector built before the keyword or channel changes keeps paging with the old
            // values.
            dongmanHubLoadMore(
                state,
                appliedKeyword,
                repository,
                context,
                selectedChannelId,
            )
        }
    }
}
