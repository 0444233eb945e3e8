package com.mz.game.feature.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.mz.game.data.remote.dto.ActivityDto

/**
 * Item content of the activity centre row: the card for the activity at [index], with a click
 * handler that reports that activity.
 */
@Composable
internal fun LazyItemScope.ActivityCenterItemsContent(
    index: Int,
    items: List<Any>,
    onActivityClick: (ActivityDto) -> Unit,
) {
    // Every entry must be an ActivityDto; any other type throws ClassCastException here.
    val activity = items[index] as ActivityDto
    // Rebuild the handler when either the callback or the activity changes, so the card never
    // calls a stale one.
    val onClick = remember(onActivityClick, activity) { { onActivityClick(activity) } }
    ActivityCompactCard(activity, onClick)
}
