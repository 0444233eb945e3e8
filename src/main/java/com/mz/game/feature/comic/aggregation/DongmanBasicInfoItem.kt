/*
 * Wraps the basic-info block as a lazy-list item lambda that calls BasicInfo with the given video
 * detail.
 */
package com.mz.game.feature.comic.aggregation

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.mz.game.data.remote.dongman.DongmanVideoDetail

internal fun DongmanBasicInfoItem(
    detail: DongmanVideoDetail,
): @Composable LazyItemScope.() -> Unit = {
    BasicInfo(detail)
}
