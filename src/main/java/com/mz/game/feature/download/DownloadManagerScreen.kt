package com.mz.game.feature.download

import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material.icons.filled.InstallMobile
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.mz.game.data.local.entity.DownloadTaskEntity
import com.mz.game.domain.model.DownloadStatus
import com.mz.game.domain.model.SoftwarePlatform
import com.mz.game.download.AppDownloadManager
import com.mz.game.download.DownloadFileHelper
import com.mz.game.download.DownloadFormatters
import com.mz.game.download.DownloadUiHints
import com.mz.game.utils.showErrorToast
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 下载管理：列出全部下载任务，可暂停 / 继续 / 重试、校验后打开或安装、删除。
 * A failed check opens a dialog offering a new download, use anyway, or delete.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DownloadManagerScreen(
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val tasks by remember { AppDownloadManager.observeTasks() }.collectAsState(initial = emptyList())
    val verifyingTask = remember { mutableStateOf<DownloadTaskEntity?>(null) }
    val mismatchTask = remember { mutableStateOf<DownloadTaskEntity?>(null) }
    val manageStorageLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { }
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { }
    val backButton = remember(onBack) { DownloadBackButton(onBack) }

    Scaffold(
        modifier = modifier,
        topBar = { TopAppBar(title = { Text("下载管理") }, navigationIcon = { backButton() }) },
    ) { innerPadding ->
        if (tasks.isEmpty()) {
            Box(Modifier.fillMaxSize().padding(innerPadding), contentAlignment = Alignment.Center) {
                Text("暂无下载任务", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        } else {
            LazyColumn(
                modifier = Modifier.fillMaxSize().padding(innerPadding),
                contentPadding = PaddingValues(vertical = 8.dp),
            ) {
                items(
                    count = tasks.size,
                    key = ItemKeyAt({ it.id }, tasks),
                    contentType = ItemContentTypeAt(DefaultContentTypeLambda, tasks),
                ) { index ->
                    DownloadTaskItemContent(
                        tasks, index, this, context, manageStorageLauncher, permissionLauncher,
                        scope, verifyingTask, mismatchTask,
                    )
                }
            }
        }
    }

    if (verifyingTask.value != null) {
        AlertDialog(
            onDismissRequest = {},
            confirmButton = {},
            title = { Text("正在校验文件…") },
            text = { CircularProgressIndicator() },
        )
    }
    mismatchTask.value?.let { task ->
        AlertDialog(
            onDismissRequest = { mismatchTask.value = null },
            title = { Text("文件校验未通过") },
            text = { Text("「${task.softwareTitle}」与服务器记录的大小或哈希不一致，文件可能已损坏。") },
            confirmButton = {
                TextButton(onClick = {
                    mismatchTask.value = null
                    scope.launch { RetryDownloadTask(task, context)(this) }
                }) { Text("重新下载") }
            },
            dismissButton = {
                Row {
                    TextButton(onClick = {
                        mismatchTask.value = null
                        scope.launch { DeleteDownloadTask(task, context)(this) }
                    }) { Text("删除") }
                    TextButton(onClick = {
                        verifyThenUse(scope, verifyingTask, context, mismatchTask, task, true)
                    }) { Text("仍然使用") }
                }
            },
        )
    }
}

/**
 * Checks the task's file against its size and hash, then opens or installs it. A failed check
 * flags [mismatchTask] instead; [force] skips the check.
 */
internal fun verifyThenUse(
    scope: CoroutineScope,
    verifyingTask: MutableState<DownloadTaskEntity?>,
    context: Context,
    mismatchTask: MutableState<DownloadTaskEntity?>,
    task: DownloadTaskEntity,
    force: Boolean,
) {
    val file = File(task.localPath)
    scope.launch {
        if (!force) {
            verifyingTask.value = task
            val verified = withContext(Dispatchers.IO) { DownloadVerifier(file, task)(this) }
            verifyingTask.value = null
            if (verified.isFailure) {
                mismatchTask.value = task
                return@launch
            }
        }
        mismatchTask.value = null
        DownloadFileHelper.openFile(context, file).onFailure { showErrorToast(context, it, "无法打开文件") }
    }
}

/** One task: icon, title, state, progress and the actions its state allows. */
@Composable
internal fun DownloadTaskCard(
    task: DownloadTaskEntity,
    onResume: () -> Unit,
    onPause: () -> Unit,
    onRetry: () -> Unit,
    onUseWithoutCheck: () -> Unit,
    onVerifyAndUse: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val onDelete = remember(scope, task, context) { ClearHintsAndDelete(scope, task, context) }
    val hints by DownloadUiHints.labels.collectAsState()
    val status = DownloadStatus.fromStorage(task.status)
    val isApk = SoftwarePlatform.isApkFileName(task.fileName)
    val total = task.fileSize.coerceAtLeast(task.downloadedBytes)
    Card(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp)) {
        Column(Modifier.padding(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                AsyncImage(
                    model = task.iconUrl,
                    contentDescription = null,
                    modifier = Modifier.size(44.dp).clip(RoundedCornerShape(10.dp)),
                )
                Column(Modifier.weight(1f).padding(start = 12.dp)) {
                    Text(
                        task.softwareTitle,
                        style = MaterialTheme.typography.titleMedium,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Text(
                        statusLabel(status),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
            if (status != DownloadStatus.Completed) {
                LinearProgressIndicator(
                    progress = { if (total > 0) task.downloadedBytes.toFloat() / total else 0f },
                    modifier = Modifier.fillMaxWidth().padding(top = 10.dp),
                )
            }
            val hint = hints[task.id]?.let { " · $it" }.orEmpty()
            Text(
                "${DownloadFormatters.formatBytes(task.downloadedBytes)} / ${DownloadFormatters.formatBytes(total)}$hint",
                style = MaterialTheme.typography.labelSmall,
                modifier = Modifier.padding(top = 6.dp),
            )
            if (status == DownloadStatus.Failed && task.errorMessage.isNotBlank()) {
                Text(task.errorMessage, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error)
            }
            Row(
                Modifier.fillMaxWidth().padding(top = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                when (status) {
                    DownloadStatus.Pending, DownloadStatus.Downloading -> OutlinedButton(onClick = onPause) { Text("暂停") }
                    DownloadStatus.Paused -> Button(onClick = onResume) { Text("继续") }
                    DownloadStatus.Failed, DownloadStatus.Cancelled -> Button(onClick = onRetry) { Text("重试") }
                    DownloadStatus.Completed -> {
                        TextButton(onClick = onUseWithoutCheck) { Text("跳过校验") }
                        Button(onClick = onVerifyAndUse) {
                            Icon(if (isApk) Icons.Default.InstallMobile else Icons.Default.FolderOpen, contentDescription = null)
                            Spacer(Modifier.width(4.dp))
                            Text(if (isApk) "安装" else "打开")
                        }
                    }
                }
                TextButton(onClick = onDelete) {
                    Icon(Icons.Default.Delete, contentDescription = null)
                    Spacer(Modifier.width(4.dp))
                    Text("删除")
                }
            }
        }
    }
}

private fun statusLabel(status: DownloadStatus): String = when (status) {
    DownloadStatus.Pending -> "等待下载"
    DownloadStatus.Downloading -> "下载中"
    DownloadStatus.Paused -> "已暂停"
    DownloadStatus.Completed -> "下载完成"
    DownloadStatus.Failed -> "下载失败"
    DownloadStatus.Cancelled -> "已取消"
}
