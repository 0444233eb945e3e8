/*
 * Draws one review software row of a lazy list from the item at the given index. The card text
 * comes from list data, and a tap fetches the detail in the given scope and stores it, or on
 * failure the list item itself, in selectedSoftware.
 */
package com.mz.game.feature.review

import android.content.Context

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.mz.game.data.remote.dto.ReviewSoftwareItemDto
import com.mz.game.data.repository.ReviewRepository
import com.mz.game.utils.showErrorToast

import kotlinx.coroutines.launch

class SoftwareItemContent(
    private val items: List<ReviewSoftwareItemDto>,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val reviewRepository: ReviewRepository,
    private val context: Context,
    private val selectedSoftware: androidx.compose.runtime.MutableState<ReviewSoftwareItemDto?>
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope, index: Int) {
        val item = items[index]
        // Because orEmpty runs before ifBlank, null, empty and whitespace-only titles all show the
        // placeholder.
        val title = item.title.orEmpty().ifBlank { "未命名应用" }
        // Null parts are dropped, so platform "android", no orientation, category "Puzzle" and
        // username "u1" give "android · Puzzle · u1", and with every part null the subtitle is
        // empty.
        val subtitle = listOfNotNull(
            item.platformLabel ?: item.platform,
            item.contentOrientationLabel,
            item.categoryName,
            item.uploader?.nickname ?: item.uploader?.username
        ).joinToString(" · ")
        val createdAt = formatTimestamp(item.createdAt)
        val iconUrl = item.iconUrl

        // Keying on item rebuilds the click handler when a different item lands at this index.
        val openDetail: () -> Unit = remember(scope, reviewRepository, item, context) {
            {
                scope.launch {
                    reviewRepository.fetchSoftwareDetail(item.id)
                        .onSuccess { selectedSoftware.value = it }
                        .onFailure {
                            // Selecting the list item lets the preview still proceed with list
                            // data when the fetch fails.
                            selectedSoftware.value = item
                            showErrorToast(
                                context = context,
                                error = it,
                                fallback = "详情加载失败，使用列表数据预览"
                            )
                        }
                }
            }
        }

        ReviewListCard(
            title = title,
            subtitle = subtitle,
            createdAtText = createdAt,
            imageUrl = iconUrl,
            onOpenDetail = openDetail
        )
    }
}
