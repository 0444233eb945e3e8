package com.mz.game.feature.review

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.mz.game.data.remote.dto.ReviewHotFileDto
import com.mz.game.data.remote.dto.ReviewHotPostItemDto
import com.mz.game.data.remote.dto.ReviewSoftwareItemDto
import com.mz.game.data.remote.dto.ReviewUserDto
import com.mz.game.feature.upload.formatBytes

/** 「通过」与「退回」；退回先弹窗填写原因（可留空，由仓库补默认原因）。 */
@Composable
internal fun ReviewDecisionButtons(
    deciding: Boolean,
    onApprove: () -> Unit,
    onReject: (String) -> Unit,
) {
    var rejecting by remember { mutableStateOf(false) }
    var reason by remember { mutableStateOf("") }
    TextButton(onClick = onApprove, enabled = !deciding) { Text("通过") }
    TextButton(onClick = { rejecting = true }, enabled = !deciding) { Text("退回") }
    if (rejecting) {
        AlertDialog(
            onDismissRequest = { rejecting = false },
            title = { Text("退回原因") },
            text = {
                OutlinedTextField(value = reason, onValueChange = { reason = it }, label = { Text("原因") }, minLines = 2)
            },
            confirmButton = {
                TextButton(onClick = {
                    rejecting = false
                    onReject(reason)
                    reason = ""
                }) { Text("确定退回") }
            },
            dismissButton = { TextButton(onClick = { rejecting = false }) { Text("取消") } },
        )
    }
}

/** 待审应用详情：基本信息、上传者、介绍、预览图、安装包与审核操作。 */
@Composable
internal fun ReviewSoftwareDetail(
    item: ReviewSoftwareItemDto,
    deciding: Boolean,
    downloadLoading: Boolean,
    onBack: () -> Unit,
    onOpenUserProfile: (String, String) -> Unit,
    onDownload: () -> Unit,
    onDecide: (String, String?) -> Unit,
) {
    LazyColumn(modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
        item { TextButton(onClick = onBack) { Text("返回列表") } }
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                AsyncImage(
                    model = item.iconUrl,
                    contentDescription = null,
                    modifier = Modifier.size(64.dp).clip(RoundedCornerShape(14.dp)),
                    contentScale = ContentScale.Crop,
                )
                Column(modifier = Modifier.padding(start = 12.dp)) {
                    Text(item.title.orEmpty().ifBlank { "未命名应用" }, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                    Text(
                        listOfNotNull(item.categoryName, item.platformLabel ?: item.platform, item.contentOrientationLabel).joinToString(" · "),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    Text("提交于 ${formatTimestamp(item.createdAt)}", style = MaterialTheme.typography.labelSmall)
                }
            }
        }
        uploaderItem(item.uploader, onOpenUserProfile)
        if (!item.tags.isNullOrEmpty()) item { Text("标签：${item.tags.joinToString("、")}", modifier = Modifier.padding(top = 8.dp)) }
        item { Text(item.description.orEmpty().ifBlank { "（无介绍）" }, modifier = Modifier.padding(top = 8.dp)) }
        imagesItem(item.previewUrls.orEmpty())
        item {
            val file = item.file
            Text(
                if (file != null) "安装包：${file.fileName.orEmpty()}（${formatBytes(file.fileSize ?: 0L)}）" else "安装包：未关联文件",
                modifier = Modifier.padding(top = 12.dp),
            )
            OutlinedButton(onClick = onDownload, enabled = !downloadLoading, modifier = Modifier.padding(top = 4.dp)) {
                Text(if (downloadLoading) "准备下载..." else "下载安装包")
            }
        }
        item {
            Row(modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp), horizontalArrangement = Arrangement.End) {
                ReviewDecisionButtons(
                    deciding = deciding,
                    onApprove = { onDecide("approved", null) },
                    onReject = { reason -> onDecide("rejected", reason) },
                )
            }
        }
    }
}

/** 待审热点详情：正文、图片、附件（可下载）与审核操作。 */
@Composable
internal fun ReviewHotPostDetail(
    post: ReviewHotPostItemDto,
    deciding: Boolean,
    downloadingFileId: String?,
    onBack: () -> Unit,
    onOpenUserProfile: (String, String) -> Unit,
    onDownloadFile: (ReviewHotFileDto) -> Unit,
    onDecide: (String, String?) -> Unit,
) {
    LazyColumn(modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
        item { TextButton(onClick = onBack) { Text("返回列表") } }
        item {
            Text(post.title.orEmpty().ifBlank { "无标题" }, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
            Text(
                listOfNotNull(post.typeLabel ?: post.type, post.topic?.name, post.software?.title?.let { "《$it》" }, formatTimestamp(post.createdAt).takeUnless { it.isNullOrBlank() })
                    .joinToString(" · "),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        uploaderItem(post.user, onOpenUserProfile)
        item { Text(post.content.orEmpty(), modifier = Modifier.padding(top = 8.dp)) }
        imagesItem(post.images.orEmpty().mapNotNull { it.url })
        post.files.orEmpty().forEach { file ->
            item(key = "file-${file.id}") {
                Row(modifier = Modifier.fillMaxWidth().padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("附件：${file.fileName.orEmpty()}（${formatBytes(file.fileSize ?: 0L)}）", modifier = Modifier.weight(1f))
                    OutlinedButton(onClick = { onDownloadFile(file) }, enabled = downloadingFileId != file.id) { Text("下载") }
                }
            }
        }
        item {
            Row(modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp), horizontalArrangement = Arrangement.End) {
                ReviewDecisionButtons(
                    deciding = deciding,
                    onApprove = { onDecide("approved", null) },
                    onReject = { reason -> onDecide("rejected", reason) },
                )
            }
        }
    }
}

/** The author's name; tapping opens their profile. */
private fun LazyListScope.uploaderItem(user: ReviewUserDto?, onOpenUserProfile: (String, String) -> Unit) {
    val id = user?.id ?: return
    item {
        TextButton(onClick = { onOpenUserProfile(id, user.username.orEmpty()) }) {
            Text("作者：${user.nickname ?: user.username.orEmpty()}")
        }
    }
}

/** A row of images, one [ReviewHotDetailItemContent] cell each. */
private fun LazyListScope.imagesItem(urls: List<String>) {
    if (urls.isEmpty()) return
    item {
        val cell = ReviewHotDetailItemContent(urls)
        LazyRow(modifier = Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            items(urls.size) { index -> cell.content(this, index) }
        }
    }
}
