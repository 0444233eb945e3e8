/*
 * Builds a lazy-list item for a video's comment section, passing the video id, the repository and
 * the comment count read from the detail.
 */
package com.mz.game.feature.comic.aggregation

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.mz.game.data.remote.dongman.DongmanVideoDetail
import com.mz.game.data.repository.DongmanRepository

internal fun DongmanCommentItem(
    videoId: Long,
    repository: DongmanRepository,
    detail: DongmanVideoDetail,
): @Composable LazyItemScope.() -> Unit = {
    DongmanCommentSection(videoId, repository, detail.commentCount)
}
