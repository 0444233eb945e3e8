/*
 * Orders danmaku items by ascending timePointMs, so sorting runs from the earliest comment to the
 * latest.
 */
package com.mz.game.feature.comic.aggregation

import com.mz.game.data.remote.dongman.DongmanDanmakuItem

import java.util.Comparator

internal class DanmakuTimeComparator : Comparator<DongmanDanmakuItem> {
    override fun compare(o1: DongmanDanmakuItem, o2: DongmanDanmakuItem): Int =
        compareValues(o1.timePointMs, o2.timePointMs)
}
