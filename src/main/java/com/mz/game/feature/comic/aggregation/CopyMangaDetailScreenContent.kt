/*
 * Renders the manga detail screen from state holders the caller owns and updates, picking one of
 * three bodies: a centered spinner, a centered error text, or a scrolling list built from the
 * loaded detail. The list shows the header first, then live download progress or a downloads
 * button, an optional brief, a chapter list header and one clickable card per chapter. Callers
 * build the class with the states and callbacks, then call it like a composable function, passing
 * the scaffold padding.
 */
package com.mz.game.feature.comic.aggregation

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.mz.game.data.remote.copymanga.CopyMangaChapter
import com.mz.game.data.remote.copymanga.CopyMangaWorkDetail

internal class CopyMangaDetailScreenContent(
    private val downloadProgress: CopyDownloadProgress?,
    private val onOpenDownloads: () -> Unit,
    private val onChapterClick: (CopyMangaWorkDetail, CopyMangaChapter) -> Unit,
    private val loading: MutableState<Boolean>,
    private val errorMessage: MutableState<String?>,
    private val detailState: MutableState<CopyMangaWorkDetail?>,
    private val localComplete: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(padding: PaddingValues) {
        // Branch order sets priority: loading hides any error or detail, an error hides a loaded
        // detail, and when all three are unset nothing is drawn.
        when {
            loading.value -> {
                Box(modifier = Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
            }

            errorMessage.value != null -> {
                Box(modifier = Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                    // orEmpty only satisfies the nullable type, since this branch is reached only
                    // when the message is non-null.
                    Text(errorMessage.value.orEmpty(), color = MaterialTheme.colorScheme.error)
                }
            }

            detailState.value != null -> {
                val detail = detailState.value!!
                LazyColumn(
                    modifier = Modifier.fillMaxSize().padding(padding),
                    contentPadding = PaddingValues(16.dp),
                    reverseLayout = false,
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    content = remember(
                        detail,
                        downloadProgress,
                        onOpenDownloads,
                        onChapterClick,
                    ) {
                        // This list builder is remembered on the detail, the progress and both
                        // callbacks, so a new builder is made only when one of those four changes.
                        fun LazyListScope.() {
                            val scope = this
                            val progress0 = downloadProgress

                            scope.item {
                                detailHeader(detail)
                            }

                            // A Running download takes the slot ahead of the downloads button.
                            // With a finished local copy and a new Running download, only the
                            // progress shows. When progress is not Running and localComplete is
                            // false, neither item appears.
                            if (progress0?.status == CopyDownloadStatus.Running) {
                                scope.item {
                                    downloadStatus(progress0)
                                }
                            } else if (localComplete.value) {
                                scope.item {
                                    downloadButton(onOpenDownloads)
                                }
                            }

                            // A brief that is empty or only whitespace adds no item.
                            if (detail.brief.isNotBlank()) {
                                scope.item {
                                    briefSection(detail)
                                }
                            }

                            scope.item {
                                chapterListHeader(detail)
                            }

                            val items0 = detail.chapters
                            // Each chapter's uuid is its list key, so uuids must be unique within
                            // detail.chapters, because Compose rejects duplicate keys in a lazy
                            // list. The click lambda is remembered per chapter, so the Surface
                            // keeps the same instance across recompositions until the callback,
                            // detail or chapter changes.
                            scope.items(
                                count = items0.size,
                                key = { index -> items0[index].uuid },
                                itemContent = { index ->
                                    val chapter = items0[index]
                                    val handleClick = remember(
                                        onChapterClick,
                                        detail,
                                        chapter,
                                    ) {
                                        { onChapterClick(detail, chapter) }
                                    }
                                    Surface(
                                        onClick = handleClick,
                                        shape = RoundedCornerShape(10.dp),
                                        color = MaterialTheme.colorScheme.surface,
                                        tonalElevation = 1.dp,
                                    ) {
                                        chapterContent(chapter)
                                    }
                                },
                            )
                        }
                    },
                )
            }
        }
    }
}
