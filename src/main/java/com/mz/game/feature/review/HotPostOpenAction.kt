/*
 * Opens a hot post by launching a detail fetch in the given scope and storing the result in the
 * shared selected state. If the fetch fails, the list item itself is selected so a preview still
 * shows, and an error toast explains this.
 */
package com.mz.game.feature.review

import android.content.Context
import androidx.compose.runtime.MutableState
import com.mz.game.data.remote.dto.ReviewHotPostItemDto
import com.mz.game.data.repository.ReviewRepository
import com.mz.game.utils.showErrorToast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class HotPostOpenAction(
    private val scope: CoroutineScope,
    private val repository: ReviewRepository,
    private val item: ReviewHotPostItemDto,
    private val selected: MutableState<ReviewHotPostItemDto?>,
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        // invoke returns at once, and selected changes only when this coroutine finishes.
        scope.launch {
            repository.fetchHotPostDetail(item.id)
                .onSuccess { selected.value = it }
                .onFailure {
                    selected.value = item
                    showErrorToast(context, it, "详情加载失败，使用列表数据预览")
                }
        }
    }
}
