/*
 * Shows the comic detail screen while a work id is selected and turns its callbacks into writes on
 * shared state. Backing out clears the id. Starting a chapter fills comicReaderNav, which
 * ComicReaderOverlay reads to open the reader. A successful JmComic download closes the detail
 * view and opens the aggregation downloads on that tab. All state is MutableState passed in by the
 * caller, so other views react when it recomposes.
 */
package com.mz.game.feature.main

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.mz.game.data.remote.dto.ComicChapterDto
import com.mz.game.data.remote.dto.ComicWorkDetailDto
import com.mz.game.data.repository.ComicFavoriteRepository
import com.mz.game.feature.comic.ComicDetailScreen
import com.mz.game.feature.comic.aggregation.AggregationDownloadTab

@Composable
internal fun AnimatedVisibilityScope.ComicDetailOverlay(
    selectedComicWorkId: MutableState<Long?>,
    comicFavoriteRepository: ComicFavoriteRepository,
    comicReaderNav: MutableState<ComicReaderNav?>,
    aggregationDownloadTab: MutableState<AggregationDownloadTab>,
    showAggregationDownloads: MutableState<Boolean>
) {
        // The reader gets the work's chapters sorted ascending by sort, or an empty list when they
        // are null. A blank chapter name falls back to a title built from its sort number. The
        // download handler clears the id before switching the tab and showing the downloads view.
        selectedComicWorkId.value?.let { id ->
            ComicDetailScreen(
                workId = id,
                onBack = { selectedComicWorkId.value = null },
                onStartReadingChapter = { chapter: ComicChapterDto, detail: ComicWorkDetailDto ->
                    comicReaderNav.value = ComicReaderNav(
                        chapterId = chapter.id,
                        chapterTitle = chapter.name.ifBlank { "第 ${chapter.sort} 话" },
                        chapters = detail.chapters?.sortedBy { it.sort } ?: emptyList()
                    )
                },
                modifier = Modifier.fillMaxSize(),
                comicFavoriteRepository = comicFavoriteRepository,
                onJmDownloadSuccess = {
                    selectedComicWorkId.value = null
                    aggregationDownloadTab.value = AggregationDownloadTab.JmComic
                    showAggregationDownloads.value = true
                }
            )
        }
}
