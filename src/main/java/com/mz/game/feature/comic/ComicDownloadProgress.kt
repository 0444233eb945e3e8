/*
 * Holds one work's download state and derives an overall percentage from it.
 */
package com.mz.game.feature.comic

data class ComicDownloadProgress(
    val workId: Long,
    val title: String,
    val status: ComicDownloadStatus = ComicDownloadStatus.Idle,
    val chapterIndex: Int = 0,
    val chapterTotal: Int = 0,
    val pageIndex: Int = 0,
    val pageTotal: Int = 0,
    val message: String = ""
) {
    /**
     * chapterIndex is 1-based, and each chapter counts for 100/chapterTotal. For chapter 2 of 4 at
     * page 5 of 10, (1 + 0.5) × 25 gives 37.
     */
    val percent: Int
        get() = if (chapterTotal <= 0) 0
        else ((chapterIndex - 1).coerceAtLeast(0) +
            if (pageTotal > 0) pageIndex.toFloat() / pageTotal else 0f)
            .let { (it * (100f / chapterTotal)).toInt() }
            .coerceIn(0, 100)
}
