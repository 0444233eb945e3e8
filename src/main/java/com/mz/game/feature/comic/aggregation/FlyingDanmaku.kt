/*
 * Holds one scrolling danmaku's item, track, vertical position, width and color; only x can
 * change.
 */
package com.mz.game.feature.comic.aggregation

import com.mz.game.data.remote.dongman.DongmanDanmakuItem

internal data class FlyingDanmaku(
    val item: DongmanDanmakuItem,
    val track: Int,
    var x: Float,
    val y: Float,
    val width: Float,
    val colorArgb: Int,
)
