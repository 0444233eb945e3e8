/*
 * Renders the body of a cloud-file picker dialog. It shows a title, a subtitle chosen by the
 * platform filter, and a search row. Below that come a file count and a height-bounded content
 * area that shows a spinner, an error, an empty message, or a paged list. Every piece of data
 * comes from hoisted state handles passed in by the caller. The composable writes back only three
 * ways: it writes search input on each keystroke, it calls applySearch on explicit search, and it
 * bumps a counter when the load-more footer is tapped. Picking a row reports the file through
 * onSelect and then closes the dialog through onDismiss.
 */
package com.mz.game.feature.upload

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import com.mz.game.data.remote.dto.UserFileDto
import com.mz.game.domain.model.SoftwarePlatform

/**
 * The class keeps no state of its own: each MutableState field is shared with the caller, so reads
 * here subscribe recomposition to the caller's state and writes are visible to it. selectedFileId
 * and platformFilter are plain values, so they are fixed for the lifetime of an instance.
 */
private class CloudFilePickerDialogBody(
    private val platformFilter: SoftwarePlatform?,
    private val searchInput: MutableState<String>,
    private val appliedQuery: MutableState<String>,
    private val loading: MutableState<Boolean>,
    private val total: MutableIntState,
    private val listState: LazyListState,
    private val selectedFileId: String?,
    private val onSelect: (UserFileDto) -> Unit,
    private val onDismiss: () -> Unit,
    private val errorMessage: MutableState<String?>,
    private val files: MutableState<List<UserFileDto>>,
    private val hasMore: MutableState<Boolean>,
    private val loadingMore: MutableState<Boolean>,
    private val manualLoadMoreTrigger: MutableIntState,
) {
    /**
     * Declared with a ColumnScope receiver, so it can only be called from inside a Column content
     * lambda.
     */
    @Composable
    fun ColumnScope.CardContent() {
        Column(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
            Text(
                text = "选择网盘文件",
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold,
            )
            // The when is exhaustive over the nullable enum, including null, so adding a
            // SoftwarePlatform value will not compile until a subtitle is added here and in the
            // empty-text branch below.
            val subtitle =
                when (platformFilter) {
                    null -> "仅可选择已上传完成的文件"
                    SoftwarePlatform.ANDROID -> "仅显示 APK 文件"
                    SoftwarePlatform.PC -> "仅显示非 APK 文件（PC）"
                    SoftwarePlatform.OTHER -> "仅显示非 APK 文件（其他）"
                }
            Text(
                text = subtitle,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(top = 4.dp, bottom = 12.dp),
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Typing updates only searchInput. appliedQuery changes only through applySearch,
                // reached from the IME Search action or the icon button, so editing text alone
                // does not change the applied query.
                OutlinedTextField(
                    value = searchInput.value,
                    onValueChange = { searchInput.value = it },
                    modifier = Modifier.weight(1f),
                    placeholder = { Text("搜索文件名…") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                    keyboardActions =
                        KeyboardActions(onSearch = { applySearch(searchInput, appliedQuery) }),
                )
                IconButton(onClick = { applySearch(searchInput, appliedQuery) }) {
                    Icon(Icons.Default.Search, contentDescription = "搜索")
                }
            }
            // The count is hidden while loading and when it is zero. For example, total 37 with
            // loading false shows the line, while total 0 shows nothing.
            if (!loading.value && total.intValue > 0) {
                Text(
                    text = "共 ${total.intValue} 个文件",
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(top = 8.dp, bottom = 4.dp),
                )
            }
            // heightIn keeps the area between 120 and 420 dp, so spinners and messages have room
            // and long lists scroll inside the LazyColumn instead of growing the dialog.
            Box(
                modifier =
                    Modifier.fillMaxWidth().heightIn(min = 120.dp, max = 420.dp),
            ) {
                // Branch order sets priority: loading hides any error or list, and an error hides
                // the file list. A stale errorMessage therefore stays hidden while a reload is in
                // progress.
                when {
                    loading.value -> {
                        Box(
                            modifier = Modifier.fillMaxWidth(),
                            contentAlignment = Alignment.Center,
                        ) {
                            CircularProgressIndicator(Modifier.size(28.dp))
                        }
                    }

                    errorMessage.value != null -> {
                        Box(
                            modifier = Modifier.fillMaxWidth(),
                            contentAlignment = Alignment.Center,
                        ) {
                            // The branch has already checked that errorMessage is non-null, so the
                            // fallback text appears only if the value changes between the check
                            // and this read.
                            Text(
                                text = errorMessage.value ?: "加载失败",
                                color = MaterialTheme.colorScheme.error,
                            )
                        }
                    }

                    files.value.isEmpty() -> {
                        Box(
                            modifier = Modifier.fillMaxWidth(),
                            contentAlignment = Alignment.Center,
                        ) {
                            // An empty list shows a spinner rather than an empty message while
                            // more pages remain or one is being fetched, so "no files" appears
                            // only once paging is finished.
                            if (hasMore.value || loadingMore.value) {
                                CircularProgressIndicator(Modifier.size(28.dp))
                            } else {
                                val emptyText =
                                    when {
                                        // The no-match text depends on the applied query, not the
                                        // raw input. A blank or whitespace-only applied query
                                        // falls through to the platform-specific message.
                                        appliedQuery.value.isNotBlank() -> "未找到匹配文件"
                                        else ->
                                            when (platformFilter) {
                                                SoftwarePlatform.PC ->
                                                    "暂无 PC 安装包（需非 APK，如 zip/exe），请先上传到网盘"
                                                SoftwarePlatform.OTHER ->
                                                    "暂无可用文件（需非 APK），请先上传到网盘"
                                                SoftwarePlatform.ANDROID ->
                                                    "暂无 APK 文件，请先上传到网盘"
                                                null -> "暂无已完成文件"
                                            }
                                    }
                                Text(
                                    text = emptyText,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                            }
                        }
                    }

                    else -> {
                        LazyColumn(
                            state = listState,
                        ) {
                            // The list is captured once so that count, key and item lambdas all
                            // index the same list. If files.value is replaced, the next
                            // recomposition captures the new list.
                            val snapshot = files.value
                            items(
                                count = snapshot.size,
                                key = { idx -> snapshot[idx].id },
                            ) { idx ->
                                val file = snapshot[idx]
                                // Selection is decided by comparing ids, not object instances, so
                                // a reloaded copy of the same file still shows as selected.
                                val selected = file.id == selectedFileId
                                // onSelect runs before onDismiss, so the caller receives the
                                // chosen file before the dialog is closed.
                                CloudFilePickerItem(
                                    file = file,
                                    onClick = {
                                        onSelect(file)
                                        onDismiss()
                                    },
                                    selected = selected,
                                )
                            }
                            // Footer that lets the user request the next page manually
                            val showPagingHint = loadingMore.value || hasMore.value
                            // The footer appears while more pages remain or one is loading. Its
                            // fixed key shares the key space with file ids, so no file id may
                            // equal it.
                            if (showPagingHint) {
                                item(key = "cloud_file_picker_load_more") {
                                    Column(
                                        modifier =
                                            Modifier
                                                .fillMaxWidth()
                                                .padding(vertical = 12.dp)
                                                .clickable(
                                                    enabled = !loadingMore.value,
                                                    onClick = {
                                                        if (!loadingMore.value) {
                                                            // The counter's value has no meaning of its own;
                                                            // each increment is a separate request for the next
                                                            // page. Clicks are blocked twice during a load, by
                                                            // enabled and by this check, so one load is not
                                                            // requested again.
                                                            manualLoadMoreTrigger.intValue++
                                                        }
                                                    },
                                                ),
                                        horizontalAlignment = Alignment.CenterHorizontally,
                                    ) {
                                        // During a load the footer shows a smaller spinner than
                                        // the full-area one; otherwise it shows the hint text.
                                        if (loadingMore.value) {
                                            CircularProgressIndicator(
                                                Modifier.size(24.dp),
                                                strokeWidth = 2.dp,
                                            )
                                        } else {
                                            Text(
                                                text = "上拉或点击加载更多",
                                                style = MaterialTheme.typography.labelMedium,
                                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                            )
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                horizontalArrangement = Arrangement.End,
            ) {
                // Close dismisses the dialog without calling onSelect, leaving the current
                // selection unchanged.
                TextButton(
                    onClick = onDismiss,
                    content = { Text("关闭") },
                )
            }
        }
    }
}
