/*
 * Holds one download's state. Percent treats chapterIndex as 1-based and adds the current
 * chapter's page fraction.
 */
package com.mz.game.feature.comic.aggregation

import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

data class CopyDownloadProgress(
    val pathWord: String,
    val title: String,
    val kind: String = "comic",
    val status: CopyDownloadStatus = CopyDownloadStatus.Idle,
    val chapterIndex: Int = 0,
    val chapterTotal: Int = 0,
    val pageIndex: Int = 0,
    val pageTotal: Int = 0,
    val message: String = "",
) {
    val percent: Int get() {
        if (chapterTotal <= 0) return 0
        val base = ((chapterIndex - 1).coerceAtLeast(0)).toFloat()
        val pageRatio = if (pageTotal > 0) pageIndex / pageTotal.toFloat() else 0f
        // For example, chapter 3 of 4 at page 5 of 10 gives (2 + 0.5) × 25 = 62.
        return ((base + pageRatio) * (100f / chapterTotal))
            .toInt()
            .coerceIn(0, 100)
    }
}
