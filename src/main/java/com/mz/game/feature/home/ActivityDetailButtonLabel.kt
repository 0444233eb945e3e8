package com.mz.game.feature.home

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Label of the join button in [ActivityDetailDialog]. */
@Composable
internal fun RowScope.ActivityDetailButtonLabel(joining: Boolean) {
    // The label depends only on joining and picks one of two fixed texts.
    Text(if (joining) "提交中..." else "参与活动")
}
