package com.mz.game.feature.hot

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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.AttachFile
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.mz.game.data.remote.dto.HotPostAuthorDto
import com.mz.game.data.remote.dto.HotPostDto
import com.mz.game.feature.hot.emoji.HotEmojiText
import com.mz.game.ui.component.MemberBadgeChip
import com.mz.game.ui.component.memberAvatarRing
import com.mz.game.ui.component.memberPremiumCardBorder
import com.mz.game.utils.FormatRelativeTime
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 热点帖子卡片（热点列表与全局搜索共用）：作者、标题、正文摘要、图片缩略、关联软件、附件数与点赞/回复数。
 * 除 [onClick] 外的回调为 null 时对应区域不可点。
 */
@Composable
fun HotPostCard(
    post: HotPostDto,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    onAction: (() -> Unit)? = null,
    onUserClick: (() -> Unit)? = null,
    onSoftwareClick: (() -> Unit)? = null,
    onAttachmentClick: (() -> Unit)? = null,
) {
    val colorScheme = MaterialTheme.colorScheme
    Surface(
        onClick = onClick,
        modifier = modifier
            .fillMaxWidth()
            .memberPremiumCardBorder(post.author.isMember, 14.dp),
        shape = RoundedCornerShape(14.dp),
        color = colorScheme.surface,
    ) {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            HotAuthorRow(
                author = post.author,
                createdAt = post.createdAt,
                onUserClick = onUserClick,
                trailing = {
                    if (post.pinned) HotTagChip("置顶", highlighted = true)
                    HotTagChip(post.typeLabel)
                },
            )
            if (post.title.isNotBlank()) {
                HotEmojiText(
                    text = post.title,
                    style = MaterialTheme.typography.titleSmall,
                    color = colorScheme.onSurface,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            if (post.content.isNotBlank()) {
                HotEmojiText(
                    text = post.content,
                    style = MaterialTheme.typography.bodySmall,
                    color = colorScheme.onSurfaceVariant,
                    maxLines = 3,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            if (post.images.isNotEmpty()) {
                // At most three thumbnails; the last one shows how many more there are.
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    post.images.take(3).forEachIndexed { index, image ->
                        Box(
                            modifier = Modifier
                                .weight(1f)
                                .aspectRatio(1f)
                                .clip(RoundedCornerShape(8.dp))
                                .background(colorScheme.surfaceContainerHigh),
                        ) {
                            AsyncImage(
                                model = image.url,
                                contentDescription = null,
                                modifier = Modifier.matchParentSize(),
                                contentScale = ContentScale.Crop,
                            )
                            if (index == 2 && post.images.size > 3) {
                                Text(
                                    text = "+${post.images.size - 3}",
                                    modifier = Modifier
                                        .align(Alignment.BottomEnd)
                                        .padding(4.dp),
                                    style = MaterialTheme.typography.labelSmall,
                                    color = colorScheme.onPrimary,
                                )
                            }
                        }
                    }
                    repeat(3 - post.images.take(3).size) { Spacer(Modifier.weight(1f)) }
                }
            }
            post.software?.let { software ->
                Surface(
                    shape = RoundedCornerShape(8.dp),
                    color = colorScheme.surfaceContainerHighest.copy(alpha = 0.6f),
                    modifier = Modifier
                        .fillMaxWidth()
                        .then(if (onSoftwareClick != null) Modifier.clickable(onClick = onSoftwareClick) else Modifier),
                ) {
                    HotPostSoftwareRow(software)()
                }
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                post.topic?.takeIf { it.name.isNotBlank() }?.let { topic ->
                    Text(
                        text = "#${topic.name}",
                        style = MaterialTheme.typography.labelSmall,
                        color = colorScheme.primary,
                        maxLines = 1,
                    )
                }
                if (post.files.isNotEmpty()) {
                    Row(
                        modifier = if (onAttachmentClick != null) Modifier.clickable(onClick = onAttachmentClick) else Modifier,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(Icons.Outlined.AttachFile, contentDescription = null, modifier = Modifier.size(12.dp))
                        Text("附件 ${post.files.size}", style = MaterialTheme.typography.labelSmall)
                    }
                }
                Spacer(Modifier.weight(1f))
                Row(
                    modifier = Modifier
                        .clip(RoundedCornerShape(8.dp))
                        .then(if (onAction != null) Modifier.clickable(onClick = onAction) else Modifier)
                        .padding(horizontal = 4.dp, vertical = 2.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    HotPostLikeIcon(post)()
                    Text(
                        text = "赞 ${post.likeCount}",
                        modifier = Modifier.padding(start = 3.dp),
                        style = MaterialTheme.typography.labelSmall,
                        color = if (post.liked) colorScheme.primary else colorScheme.onSurfaceVariant,
                    )
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(
                        Icons.Outlined.ChatBubbleOutline,
                        contentDescription = null,
                        modifier = Modifier.size(12.dp),
                        tint = colorScheme.onSurfaceVariant,
                    )
                    Text(
                        text = "回复 ${post.replyCount}",
                        modifier = Modifier.padding(start = 3.dp),
                        style = MaterialTheme.typography.labelSmall,
                        color = colorScheme.onSurfaceVariant,
                    )
                }
            }
        }
    }
}

/**
 * 作者行：头像、昵称（会员带徽章）、发布时间，右侧放 [trailing]。
 */
@Composable
internal fun HotAuthorRow(
    author: HotPostAuthorDto,
    createdAt: Long,
    onUserClick: (() -> Unit)?,
    modifier: Modifier = Modifier,
    avatarSize: Int = 32,
    trailing: @Composable () -> Unit = {},
) {
    val colorScheme = MaterialTheme.colorScheme
    Row(
        modifier = modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Row(
            modifier = Modifier
                .weight(1f)
                .clip(RoundedCornerShape(8.dp))
                .then(if (onUserClick != null) Modifier.clickable(onClick = onUserClick) else Modifier),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            AsyncImage(
                model = author.avatarUrl.takeIf { it.isNotBlank() },
                contentDescription = null,
                modifier = Modifier
                    .size(avatarSize.dp)
                    .clip(CircleShape)
                    .background(colorScheme.surfaceContainerHigh)
                    .memberAvatarRing(author.isMember),
                contentScale = ContentScale.Crop,
            )
            Column(modifier = Modifier.padding(start = 8.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = hotAuthorName(author),
                        style = MaterialTheme.typography.labelMedium,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    if (author.isMember) {
                        Spacer(Modifier.width(4.dp))
                        MemberBadgeChip(compact = true)
                    }
                }
                if (createdAt > 0) {
                    Text(
                        text = hotTimeLabel(createdAt),
                        style = MaterialTheme.typography.labelSmall,
                        color = colorScheme.onSurfaceVariant,
                    )
                }
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
            trailing()
        }
    }
}

/** 类型、置顶等小标签。 */
@Composable
internal fun HotTagChip(text: String, highlighted: Boolean = false) {
    val colorScheme = MaterialTheme.colorScheme
    Text(
        text = text,
        modifier = Modifier
            .clip(RoundedCornerShape(6.dp))
            .background(if (highlighted) colorScheme.primaryContainer else colorScheme.surfaceContainerHighest)
            .padding(horizontal = 6.dp, vertical = 2.dp),
        style = MaterialTheme.typography.labelSmall,
        color = if (highlighted) colorScheme.onPrimaryContainer else colorScheme.onSurfaceVariant,
    )
}

/** 昵称优先，没有昵称时用用户名。 */
internal fun hotAuthorName(author: HotPostAuthorDto): String =
    author.nickname.ifBlank { author.username }.ifBlank { "匿名用户" }

/** 毫秒时间戳转成「x分钟前」一类的相对时间。 */
@Composable
internal fun hotTimeLabel(createdAt: Long): String =
    FormatRelativeTime(SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(Date(createdAt)))

/** 列表底部「加载更多」时的转圈。 */
@Composable
internal fun HotLoadingMoreItem() {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 12.dp),
        contentAlignment = Alignment.Center,
    ) {
        CircularProgressIndicator(modifier = Modifier.size(22.dp), strokeWidth = 2.dp)
    }
}

/** 发帖悬浮按钮的图标。 */
@Composable
internal fun HotCreateFabIcon() {
    Icon(Icons.Outlined.Add, contentDescription = "发帖")
}
