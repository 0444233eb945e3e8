package com.mz.game.feature.hot

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.EmojiEmotions
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.mz.game.data.remote.dto.HotReplyDto

/** 回复框里已上传的一张图：[key] 随回复提交，[url] 用于预览。 */
data class ReplyComposerImage(
    val key: String,
    val url: String,
)

/**
 * 详情页底部回复框：回复对象提示、已上传图片、输入框、表情与图片按钮、发送。
 * 有图片在上传或正在提交时不能发送。
 */
@Composable
internal fun HotReplyComposer(
    replyText: MutableState<String>,
    replyTarget: MutableState<HotReplyDto?>,
    replyImages: SnapshotStateList<ReplyComposerImage>,
    uploadingImageCount: Int,
    submitting: Boolean,
    onPickImages: () -> Unit,
    onOpenEmoji: () -> Unit,
    onSubmit: () -> Unit,
) {
    val colorScheme = MaterialTheme.colorScheme
    val canSend = replyText.value.isNotBlank() && !submitting && uploadingImageCount == 0
    Surface(color = colorScheme.surface, tonalElevation = 2.dp) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .imePadding()
                .padding(horizontal = 10.dp, vertical = 6.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            replyTarget.value?.let { target ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        "回复 @${hotAuthorName(target.author)}",
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.labelMedium,
                        color = colorScheme.primary,
                    )
                    IconButton(onClick = { replyTarget.value = null }, modifier = Modifier.size(28.dp)) {
                        Icon(Icons.Outlined.Close, contentDescription = "取消回复对象", modifier = Modifier.size(16.dp))
                    }
                }
            }
            if (replyImages.isNotEmpty() || uploadingImageCount > 0) {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                    replyImages.forEach { image ->
                        Box {
                            AsyncImage(
                                model = image.url,
                                contentDescription = null,
                                modifier = Modifier
                                    .size(56.dp)
                                    .clip(RoundedCornerShape(8.dp))
                                    .background(colorScheme.surfaceContainerHigh),
                                contentScale = ContentScale.Crop,
                            )
                            IconButton(
                                onClick = { replyImages.remove(image) },
                                modifier = Modifier
                                    .align(Alignment.TopEnd)
                                    .size(20.dp),
                            ) {
                                Icon(Icons.Outlined.Close, contentDescription = "移除图片", modifier = Modifier.size(14.dp))
                            }
                        }
                    }
                    if (uploadingImageCount > 0) {
                        CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
                        Text("上传中 $uploadingImageCount", style = MaterialTheme.typography.labelSmall)
                    }
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onOpenEmoji) {
                    Icon(Icons.Outlined.EmojiEmotions, contentDescription = "表情")
                }
                IconButton(onClick = onPickImages) {
                    Icon(Icons.Outlined.Image, contentDescription = "添加图片")
                }
                OutlinedTextField(
                    value = replyText.value,
                    onValueChange = { replyText.value = it },
                    modifier = Modifier.weight(1f),
                    placeholder = { Text("写下你的回复…") },
                    maxLines = 4,
                )
                TextButton(onClick = onSubmit, enabled = canSend) {
                    Text(if (submitting) "发送中" else "发送")
                }
            }
        }
    }
}
