/*
 * Shows one of three mutually exclusive views picked from caller-owned MutableState holders,
 * checked in the order loading, error, then detail. If none applies (not loading, no error and no
 * detail), nothing is drawn. The composable only reads these states and never writes them. User
 * actions leave through onOpenDownloads and through onChapterClick, which gets the current work
 * detail together with the tapped chapter.
 */
package com.mz.game.feature.comic.aggregation

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.mz.game.data.local.CopyNovelReadingProgress
import com.mz.game.data.remote.copymanga.CopyMangaChapter
import com.mz.game.data.remote.copymanga.CopyNovelWorkDetail

/**
 * Scaffold content of the novel detail screen: a spinner while loading, the error text,
 * or the detail list with download state, brief, continue-reading entry and chapters.
 */
@Composable
internal fun CopyNovelDetailScreenBody(
    padding: PaddingValues,
    downloadProgress: CopyDownloadProgress?,
    onOpenDownloads: () -> Unit,
    readingProgress: CopyNovelReadingProgress?,
    onChapterClick: (CopyNovelWorkDetail, CopyMangaChapter) -> Unit,
    loading: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    detail: MutableState<CopyNovelWorkDetail?>,
    localComplete: MutableState<Boolean>,
) {
    // Loading is checked first, so an older error or detail stays hidden while a reload is in
    // progress.
    if (loading.value) {
        Box(
            modifier = Modifier.fillMaxSize().padding(padding),
            contentAlignment = Alignment.Center,
        ) {
            CircularProgressIndicator()
        }
    } else if (errorMessage.value != null) {
        Box(
            modifier = Modifier.fillMaxSize().padding(padding),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = errorMessage.value ?: "",
                color = MaterialTheme.colorScheme.error,
            )
        }
    } else if (detail.value != null) {
        // The non-null assertion holds because the branch condition just checked it, and the local
        // gives every click lambda below the same snapshot of the detail.
        val workDetail = detail.value!!
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            item {
                Text(
                    text = workDetail.title,
                    style = MaterialTheme.typography.titleLarge,
                )
            }
            // A running download takes precedence over the "downloaded" shortcut
            if (downloadProgress?.status == CopyDownloadStatus.Running) {
                item {
                    LinearProgressIndicator()
                }
            } else if (localComplete.value) {
                item {
                    TextButton(onClick = onOpenDownloads) {
                        Text("Open downloads")
                    }
                }
            }
            // Empty or whitespace-only briefs are skipped entirely.
            if (workDetail.brief.isNotBlank()) {
                item {
                    Text(
                        text = workDetail.brief,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
            if (readingProgress != null) {
                // Saved progress is matched to a chapter by uuid, taking the first match. If that
                // chapter is no longer in the list, no continue entry appears.
                val chapter = workDetail.chapters.firstOrNull { it.uuid == readingProgress.chapterUuid }
                if (chapter != null) {
                    item(key = "continue-reading") {
                        TextButton(onClick = { onChapterClick(workDetail, chapter) }) {
                            Text("Continue: ${chapter.name}")
                        }
                    }
                }
            }
            item {
                Text(
                    text = "Chapters",
                    style = MaterialTheme.typography.titleMedium,
                )
            }
            // The "Chapters" heading always shows, so an empty list gets a placeholder line
            // instead of nothing below it.
            if (workDetail.chapters.isEmpty()) {
                item {
                    Text("No chapters")
                }
            }
            // LazyColumn keys must be unique across the whole list, so chapter uuids must not
            // repeat or equal "continue-reading". Keying by uuid keeps row identity stable when
            // the chapter list changes.
            items(workDetail.chapters, key = { it.uuid }) { chapter ->
                TextButton(onClick = { onChapterClick(workDetail, chapter) }) {
                    Text(chapter.name)
                }
            }
        }
    }
}
