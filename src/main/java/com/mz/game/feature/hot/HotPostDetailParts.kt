package com.mz.game.feature.hot

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.mz.game.data.remote.dto.HotPostDto
import com.mz.game.data.remote.dto.HotPostFileDto
import com.mz.game.data.remote.dto.HotPostImageDto
import com.mz.game.data.remote.dto.HotReplyDto
import com.mz.game.data.repository.HotPostRepository
import com.mz.game.feature.hot.emoji.HotEmojiText
import com.mz.game.utils.showErrorToast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 详情页顶部的帖子主体：作者、类型与话题、标题、正文、关联软件与点赞。
 * 点赞结果直接写回 [post]。
 */
@Composable
internal fun HotPostHeader(
    scope: CoroutineScope,
    repository: HotPostRepository,
    post: MutableState<HotPostDto?>,
    context: Context,
    onUserClick: (String, String) -> Unit,
    onSoftwareClick: (String) -> Unit,
) {
    // Only emitted once the post has loaded.
    val dto = post.value!!
    val colorScheme = MaterialTheme.colorScheme
    Surface(shape = RoundedCornerShape(14.dp), color = colorScheme.surface, modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            HotAuthorRow(
                author = dto.author,
                createdAt = dto.createdAt,
                onUserClick = HotPostUserClick(dto, onUserClick),
                avatarSize = 38,
                trailing = {
                    if (dto.pinned) HotTagChip("置顶", highlighted = true)
                    HotTagChip(dto.typeLabel)
                },
            )
            HotEmojiText(
                text = dto.title,
                style = MaterialTheme.typography.titleMedium,
                color = colorScheme.onSurface,
            )
            HotEmojiText(
                text = dto.content,
                style = MaterialTheme.typography.bodyMedium,
                color = colorScheme.onSurface,
            )
            dto.topic?.takeIf { it.name.isNotBlank() }?.let {
                Text("#${it.name}", style = MaterialTheme.typography.labelMedium, color = colorScheme.primary)
            }
            dto.software?.takeIf { it.id.isNotBlank() }?.let { software ->
                Surface(
                    onClick = { onSoftwareClick(software.id) },
                    shape = RoundedCornerShape(10.dp),
                    color = colorScheme.surfaceContainerHighest.copy(alpha = 0.6f),
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    HotPostSoftwareRow(software)()
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Spacer(Modifier.weight(1f))
                TextButton(
                    onClick = {
                        scope.launch {
                            // The server's liked flag and count replace the local ones.
                            repository.togglePostLike(dto.id)
                                .onSuccess { (liked, count) ->
                                    post.value = post.value?.copy(liked = liked, likeCount = count)
                                }
                                .onFailure { showErrorToast(context, it, "操作失败") }
                        }
                    },
                ) {
                    HotPostLikeIcon(dto)()
                    Text(
                        "赞 ${dto.likeCount}",
                        modifier = Modifier.padding(start = 4.dp),
                        color = if (dto.liked) colorScheme.primary else colorScheme.onSurfaceVariant,
                    )
                }
            }
        }
    }
}

/** 帖子图片：三列网格。 */
@Composable
internal fun HotPostImageGrid(
    images: List<HotPostImageDto>,
    modifier: Modifier = Modifier,
) {
    Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        images.chunked(3).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                row.forEach { image ->
                    AsyncImage(
                        model = image.url,
                        contentDescription = null,
                        modifier = Modifier
                            .weight(1f)
                            .aspectRatio(1f)
                            .clip(RoundedCornerShape(10.dp))
                            .background(MaterialTheme.colorScheme.surfaceContainerHigh),
                        contentScale = ContentScale.Crop,
                    )
                }
                repeat(3 - row.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}

/** 帖子附件列表：文件名、大小与下载按钮；正在处理的文件显示转圈。 */
@Composable
internal fun HotPostFileList(
    files: List<HotPostFileDto>,
    onDownloadFile: (HotPostFileDto) -> Unit,
    modifier: Modifier = Modifier,
    downloadingFileIds: SnapshotStateList<String>,
) {
    val colorScheme = MaterialTheme.colorScheme
    Surface(shape = RoundedCornerShape(14.dp), color = colorScheme.surface, modifier = modifier.fillMaxWidth()) {
        Column(Modifier.padding(vertical = 6.dp)) {
            Text(
                "附件（${files.size}）",
                modifier = Modifier.padding(horizontal = 14.dp, vertical = 4.dp),
                style = MaterialTheme.typography.labelLarge,
                fontWeight = FontWeight.SemiBold,
            )
            files.forEach { file ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 14.dp, vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(Icons.Outlined.Description, contentDescription = null, tint = colorScheme.primary)
                    Column(Modifier.weight(1f).padding(horizontal = 10.dp)) {
                        Text(file.fileName, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodyMedium)
                        Text(formatHotFileSize(file.fileSize), style = MaterialTheme.typography.labelSmall, color = colorScheme.onSurfaceVariant)
                    }
                    if (file.id in downloadingFileIds) {
                        CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
                    } else {
                        TextButton(onClick = { onDownloadFile(file) }) { Text("下载") }
                    }
                }
            }
        }
    }
}

/** 点选附件：记下文件并打开下载路径选择，先选路径再下载。 */
internal fun requestFileDownload(
    pendingDownloadFile: MutableState<HotPostFileDto?>,
    showDownloadPathDialog: MutableState<Boolean>,
    file: HotPostFileDto,
) {
    pendingDownloadFile.value = file
    showDownloadPathDialog.value = true
}

/** 例如 1536 → "1.5 KB"，0 → "0 B"。 */
internal fun formatHotFileSize(bytes: Long): String = when {
    bytes >= 1L shl 30 -> String.format("%.1f GB", bytes / (1L shl 30).toDouble())
    bytes >= 1L shl 20 -> String.format("%.1f MB", bytes / (1L shl 20).toDouble())
    bytes >= 1L shl 10 -> String.format("%.1f KB", bytes / (1L shl 10).toDouble())
    else -> "$bytes B"
}

/** 回复区标题：回复数与排序切换（"1" 按时间，"2" 按热度）。 */
@Composable
internal fun HotRepliesSectionHeader(
    replyCount: Int,
    replySortType: String,
    onSortChange: (String) -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(
            "全部回复 $replyCount",
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.titleSmall,
            fontWeight = FontWeight.SemiBold,
        )
        listOf("1" to "按时间", "2" to "按热度").forEach { (type, label) ->
            FilterChip(
                selected = replySortType == type,
                onClick = { if (replySortType != type) onSortChange(type) },
                label = { Text(label) },
            )
        }
    }
}

@Composable
internal fun HotReplyLoading() {
    Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(modifier = Modifier.size(24.dp), strokeWidth = 2.dp)
    }
}

@Composable
internal fun HotReplyEmpty() {
    Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
        Text("还没有回复，来抢沙发吧", color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/**
 * 一层楼的主回复卡片；[bottomContent] 放楼中楼（为 null 时不画）。
 */
@Composable
internal fun HotReplyCard(
    reply: HotReplyDto,
    isHighlighted: Boolean,
    canPin: Boolean,
    canDelete: Boolean,
    onReply: () -> Unit,
    onLike: () -> Unit,
    onPin: () -> Unit,
    onDelete: () -> Unit,
    onAuthorClick: () -> Unit,
    modifier: Modifier = Modifier,
    bottomContent: (@Composable () -> Unit)? = null,
) {
    val colorScheme = MaterialTheme.colorScheme
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = if (isHighlighted) colorScheme.primaryContainer.copy(alpha = 0.55f) else colorScheme.surface,
    ) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            HotAuthorRow(
                author = reply.author,
                createdAt = reply.createdAt,
                onUserClick = onAuthorClick,
                trailing = { if (reply.pinned) HotTagChip("置顶", highlighted = true) },
            )
            HotReplyBody(reply, compact = false)
            HotReplyActions(reply, canPin, canDelete, onReply, onLike, onPin, onDelete)
            bottomContent?.invoke()
        }
    }
}

/** 楼中楼里的一条回复：作者、「回复 @某人」、正文与操作。 */
@Composable
internal fun HotNestedReplyItemContent(
    isHighlighted: Boolean,
    colorScheme: ColorScheme,
    dto: HotReplyDto,
    isMember: Boolean,
    onAuthorClick: () -> Unit,
    onReply: () -> Unit,
    onLike: () -> Unit,
    canPin: Boolean,
    onPin: () -> Unit,
    canDelete: Boolean,
    onDelete: () -> Unit,
) {
    Column(Modifier.padding(horizontal = 8.dp, vertical = 6.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = hotAuthorName(dto.author),
                modifier = Modifier.clickable(onClick = onAuthorClick),
                style = MaterialTheme.typography.labelMedium,
                fontWeight = FontWeight.SemiBold,
                color = if (isMember) Color(0xFFB7791F) else colorScheme.primary,
            )
            if (dto.createdAt > 0) {
                Text(
                    "  ${hotTimeLabel(dto.createdAt)}",
                    style = MaterialTheme.typography.labelSmall,
                    color = colorScheme.onSurfaceVariant,
                )
            }
            Spacer(Modifier.weight(1f))
            if (dto.pinned) HotTagChip("置顶", highlighted = true)
            if (isHighlighted) HotTagChip("定位")
        }
        HotReplyBody(dto, compact = true)
        HotReplyActions(dto, canPin, canDelete, onReply, onLike, onPin, onDelete)
    }
}

/** 回复正文（有回复对象时前缀「回复 @昵称：」）与附图。 */
@Composable
private fun HotReplyBody(reply: HotReplyDto, compact: Boolean) {
    val colorScheme = MaterialTheme.colorScheme
    val prefix = reply.replyToNickname.takeIf { it.isNotBlank() }?.let { "回复 @$it：" }.orEmpty()
    HotEmojiText(
        text = prefix + reply.content,
        style = if (compact) MaterialTheme.typography.bodySmall else MaterialTheme.typography.bodyMedium,
        color = colorScheme.onSurface,
    )
    if (reply.images.isNotEmpty()) {
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            reply.images.forEach { image ->
                AsyncImage(
                    model = image.url,
                    contentDescription = null,
                    modifier = Modifier
                        .size(72.dp)
                        .clip(RoundedCornerShape(8.dp))
                        .background(colorScheme.surfaceContainerHigh),
                    contentScale = ContentScale.Crop,
                )
            }
        }
    }
}

/** 回复下方的操作行：点赞、回复，有权限时置顶与删除。 */
@Composable
private fun HotReplyActions(
    reply: HotReplyDto,
    canPin: Boolean,
    canDelete: Boolean,
    onReply: () -> Unit,
    onLike: () -> Unit,
    onPin: () -> Unit,
    onDelete: () -> Unit,
) {
    val colorScheme = MaterialTheme.colorScheme
    Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically) {
        HotReplyAction(
            "赞 ${reply.likeCount}",
            if (reply.liked) colorScheme.primary else colorScheme.onSurfaceVariant,
            onLike,
        )
        HotReplyAction("回复", colorScheme.onSurfaceVariant, onReply)
        if (canPin) HotReplyAction(if (reply.pinned) "取消置顶" else "置顶", colorScheme.onSurfaceVariant, onPin)
        if (canDelete) HotReplyAction("删除", colorScheme.error, onDelete)
    }
}

@Composable
private fun HotReplyAction(label: String, color: Color, onClick: () -> Unit) {
    Text(
        text = label,
        modifier = Modifier
            .clip(RoundedCornerShape(6.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 2.dp, vertical = 2.dp),
        style = MaterialTheme.typography.labelSmall,
        color = color,
    )
}

/**
 * Whether the signed-in user may delete [reply]: its author, the post's author, an admin or a
 * reviewer. Nobody may while logged out.
 */
internal fun canDeleteReply(
    post: HotPostDto,
    canReview: Boolean,
    isAdmin: Boolean,
    currentUserId: String,
    reply: HotReplyDto,
): Boolean {
    if (currentUserId.isBlank()) return false
    return isAdmin || canReview || reply.author.id == currentUserId || post.author.id == currentUserId
}

/** 打开回复作者主页；作者 id 为空时不处理。 */
internal fun openAuthorProfile(
    onUserClick: (String, String) -> Unit,
    userId: String,
    username: String,
) {
    if (userId.isNotBlank()) onUserClick(userId, username)
}
