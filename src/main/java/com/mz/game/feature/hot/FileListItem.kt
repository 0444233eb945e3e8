/*
 * Renders a post's attachment list as one lazy-list item, reading the post from shared Compose
 * state. Tapping a file does not start a download here; the file goes to requestFileDownload with
 * the pending-file and dialog states, so the download path dialog comes first.
 */
package com.mz.game.feature.hot

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.mz.game.data.remote.dto.HotPostDto
import com.mz.game.data.remote.dto.HotPostFileDto

internal class FileListItem(
  private val downloadingFileIds: SnapshotStateList<String>,
  private val post: MutableState<HotPostDto?>,
  private val pendingDownloadFile: MutableState<HotPostFileDto?>,
  private val showDownloadPathDialog: MutableState<Boolean>,
) {
  @Composable
  fun LazyItemScope.Content() {
    // Precondition: post must be loaded before this item is composed, or the !! throws.
    val dto = post.value!!
    HotPostFileList(
      files = dto.files,
      onDownloadFile = { file ->
        requestFileDownload(
          pendingDownloadFile = pendingDownloadFile,
          showDownloadPathDialog = showDownloadPathDialog,
          file = file,
        )
      },
      modifier = Modifier.padding(horizontal = 2.dp),
      downloadingFileIds = downloadingFileIds,
    )
  }
}
