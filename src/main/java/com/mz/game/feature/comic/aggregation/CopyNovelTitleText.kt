/*
 * Shows the loaded novel's title on one line, ending in an ellipsis if it is too long, with a
 * fixed placeholder while the detail state is still null.
 */
package com.mz.game.feature.comic.aggregation

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.style.TextOverflow
import com.mz.game.data.remote.copymanga.CopyNovelWorkDetail

@Composable
private fun CopyNovelTitleText(detailState: MutableState<CopyNovelWorkDetail?>) {
    Text(
        detailState.value?.title ?: "小说详情",
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}
