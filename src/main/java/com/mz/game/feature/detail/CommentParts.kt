package com.mz.game.feature.detail

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ThumbUp
import androidx.compose.material.icons.filled.ThumbUpOffAlt
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.mz.game.R
import com.mz.game.data.remote.dto.CommentTitleDto
import com.mz.game.data.remote.dto.ReplyCommentDto
import com.mz.game.ui.component.ProgressiveMzImage
import com.mz.game.ui.component.memberAvatarRing
import com.mz.game.utils.FormatRelativeTime

/**
 * Round avatar; a blank usertx shows the bundled default avatar. Members get the premium ring.
 */
@Composable
internal fun CommentAvatar(usertx: String, isMember: Boolean, size: Dp = 40.dp) {
    val modifier = Modifier
        .size(size)
        .memberAvatarRing(isMember)
        .clip(CircleShape)
        .background(MaterialTheme.colorScheme.surfaceVariant)
    if (usertx.isBlank()) {
        Image(
            painter = painterResource(R.drawable.usertx),
            contentDescription = null,
            modifier = modifier,
            contentScale = ContentScale.Crop
        )
    } else {
        ProgressiveMzImage(url = usertx, contentDescription = null, modifier = modifier)
    }
}

/** Small primary-coloured pill, e.g. "顶置" or "相关评论". */
@Composable
internal fun CommentHighlightLabel(text: String, modifier: Modifier = Modifier) {
    Text(
        text = text,
        modifier = modifier
            .clip(RoundedCornerShape(999.dp))
            .background(MaterialTheme.colorScheme.primaryContainer)
            .padding(horizontal = 6.dp, vertical = 1.dp),
        color = MaterialTheme.colorScheme.onPrimaryContainer,
        fontSize = 10.sp,
        fontWeight = FontWeight.Medium
    )
}

/** The commenter's titles as small chips; titles with blank text are skipped. */
@Composable
internal fun CommentTitles(title: List<CommentTitleDto>) {
    title.filter { it.title.isNotBlank() }.forEach { item ->
        Text(
            text = item.title,
            modifier = Modifier
                .padding(start = 6.dp)
                .clip(RoundedCornerShape(4.dp))
                .background(MaterialTheme.colorScheme.tertiaryContainer)
                .padding(horizontal = 4.dp, vertical = 1.dp),
            color = MaterialTheme.colorScheme.onTertiaryContainer,
            fontSize = 10.sp
        )
    }
}

/**
 * One reply inside an expanded comment: author, "回复 @name" when it answers another reply, text,
 * time and the reply / like / delete actions. The like flag and count come from the caller.
 */
@Composable
internal fun ReplyCommentItem(
    reply: ReplyCommentDto,
    isHighlighted: Boolean,
    bringIntoViewRequester: BringIntoViewRequester?,
    currentIsZaned: Boolean,
    currentZanCount: Int,
    isLiking: Boolean,
    canDelete: Boolean,
    onReplyToReply: () -> Unit,
    onLikeClick: () -> Unit,
    onDeleteClick: () -> Unit,
    onUserClick: (String, String) -> Unit
) {
    val colorScheme = MaterialTheme.colorScheme
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .then(if (bringIntoViewRequester != null) Modifier.bringIntoViewRequester(bringIntoViewRequester) else Modifier)
            .clip(RoundedCornerShape(8.dp))
            .background(if (isHighlighted) colorScheme.primaryContainer.copy(alpha = 0.5f) else Color.Transparent)
            .padding(vertical = 6.dp, horizontal = 4.dp)
    ) {
        if (isHighlighted) {
            CommentHighlightLabel(text = "相关回复", modifier = Modifier.padding(bottom = 4.dp))
        }
        Row(
            modifier = Modifier.clickable { onUserClick(reply.userId, reply.username.ifBlank { reply.nickname }) },
            verticalAlignment = Alignment.CenterVertically
        ) {
            CommentAvatar(usertx = reply.usertx, isMember = reply.isMember, size = 28.dp)
            Text(
                text = reply.nickname.ifBlank { reply.username }.ifBlank { "用户" },
                modifier = Modifier.padding(start = 8.dp),
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold
            )
            CommentTitles(title = reply.title)
        }
        val text = if (reply.replyToNickname.isNotBlank()) "回复 @${reply.replyToNickname}：${reply.content}" else reply.content
        Text(text = text, modifier = Modifier.padding(top = 4.dp), fontSize = 14.sp)
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 2.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(FormatRelativeTime(reply.comdate), color = Color.Gray, fontSize = 12.sp)
            Text(
                text = "回复",
                modifier = Modifier.clickable(onClick = onReplyToReply),
                color = colorScheme.primary,
                fontSize = 12.sp
            )
            Row(
                modifier = Modifier.clickable(enabled = !isLiking, onClick = onLikeClick),
                verticalAlignment = Alignment.CenterVertically
            ) {
                if (isLiking) {
                    CircularProgressIndicator(modifier = Modifier.size(12.dp), strokeWidth = 2.dp)
                } else {
                    Icon(
                        imageVector = if (currentIsZaned) Icons.Filled.ThumbUp else Icons.Filled.ThumbUpOffAlt,
                        contentDescription = if (currentIsZaned) "已点赞" else "点赞",
                        modifier = Modifier.size(14.dp),
                        tint = if (currentIsZaned) colorScheme.primary else Color.Gray
                    )
                }
                Text(" $currentZanCount", fontSize = 12.sp)
            }
            if (canDelete) {
                Row(modifier = Modifier.clickable(onClick = onDeleteClick)) {
                    ReplyDeleteText(colorScheme)
                }
            }
        }
    }
}
