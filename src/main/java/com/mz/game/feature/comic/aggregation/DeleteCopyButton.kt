/*
 * Provides an error-coloured button that removes one downloaded work. It cancels the download for
 * the work's pathWord and deletes its directory through the comic or novel store. It then clears
 * the pending-delete and selected states, reloads both lists, and reports the outcome in a toast.
 */
package com.mz.game.feature.comic.aggregation

import android.content.Context
import android.widget.Toast
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import java.io.File

@Composable
private fun DeleteCopyButton(
    info: CopyLocalInfo,
    workDir: File,
    context: Context,
    pendingDelete: MutableState<Pair<File, CopyLocalInfo>?>,
    selected: MutableState<Pair<File, CopyLocalInfo>?>,
    comicItems: MutableState<List<Pair<File, CopyLocalInfo>>>,
    novelItems: MutableState<List<Pair<File, CopyLocalInfo>>>
) {
    TextButton(
        onClick = {
            deleteCopy(
                info = info,
                workDir = workDir,
                context = context,
                pendingDelete = pendingDelete,
                selected = selected,
                comicItems = comicItems,
                novelItems = novelItems
            )
        }
    ) { Text("删除缓存", color = MaterialTheme.colorScheme.error) }
}

private fun deleteCopy(
    info: CopyLocalInfo,
    workDir: File,
    context: Context,
    pendingDelete: MutableState<Pair<File, CopyLocalInfo>?>,
    selected: MutableState<Pair<File, CopyLocalInfo>?>,
    comicItems: MutableState<List<Pair<File, CopyLocalInfo>>>,
    novelItems: MutableState<List<Pair<File, CopyLocalInfo>>>,
) {
    // Any kind other than "novel", including unexpected values, is handled as a comic.
    if (info.kind == "novel") {
        CopyNovelDownloadManager.cancel(info.pathWord)
        CopyNovelDownloadStore.deleteWork(workDir)
    } else {
        CopyComicDownloadManager.cancel(info.pathWord)
        CopyComicDownloadStore.deleteWork(workDir)
    }
    // Both states are cleared before the lists reload, so nothing still points at the removed
    // pair.
    pendingDelete.value = null
    selected.value = null
    refresh(comicItems, novelItems)
    // Success is judged only by whether workDir still exists afterwards, not by a result from
    // deleteWork.
    Toast.makeText(context, if (!workDir.exists()) "已删除" else "删除失败，请检查存储权限", Toast.LENGTH_SHORT).show()
}
