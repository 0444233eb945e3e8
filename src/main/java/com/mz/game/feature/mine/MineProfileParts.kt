package com.mz.game.feature.mine

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.CardMembership
import androidx.compose.material.icons.filled.CloudUpload
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FactCheck
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.SmartToy
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.mz.game.ui.component.MemberBadgeChip
import com.mz.game.ui.component.MemberPremiumColors
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Height of the hero background at the top of the mine tab. */
internal val ProfileHeroHeight = 240.dp

/** How far the profile sheet reaches up over the hero's bottom edge. */
internal val ProfileSheetOverlap = 24.dp

/** Corner radius of the sheet's top edge. */
internal val ProfileSheetTopRadius = 28.dp

/** How far the avatar row sticks out above the sheet. */
internal val ProfileAvatarLift = 40.dp

/** One row of the mine menu; the title picks its action in [MineMenuColumnContent]. */
data class MineMenuItem(
    val title: String,
    val icon: ImageVector,
)

/** The menu of the mine tab; 内容审核 only for admins and reviewers. */
internal fun mineMenuItems(reviewAvailable: Boolean): List<MineMenuItem> = buildList {
    add(MineMenuItem("AI 助手", Icons.Filled.SmartToy))
    add(MineMenuItem("会员兑换", Icons.Filled.CardMembership))
    if (reviewAvailable) add(MineMenuItem("内容审核", Icons.Filled.FactCheck))
    add(MineMenuItem("下载管理", Icons.Filled.Download))
    add(MineMenuItem("软件设置", Icons.Filled.Settings))
    add(MineMenuItem("收藏游戏", Icons.Filled.Favorite))
    add(MineMenuItem("上传游戏", Icons.Filled.CloudUpload))
    add(MineMenuItem("我的上传", Icons.Filled.Folder))
}

/** A menu row; without [onClick] it is shown but not clickable. */
@Composable
internal fun MineMenuRow(
    item: MineMenuItem,
    onClick: (() -> Unit)?,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(item.icon, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
        Text(
            text = item.title,
            modifier = Modifier
                .weight(1f)
                .padding(start = 14.dp),
            style = MaterialTheme.typography.bodyLarge,
        )
        Icon(
            Icons.AutoMirrored.Filled.KeyboardArrowRight,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/**
 * Hero background: the user's background image or a gradient. A tap picks a new image, a long
 * press restores the default; a spinner covers it while an upload runs.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun MineProfileHeroBackground(
    pageBackground: Color,
    backgroundUrl: String,
    isVip: Boolean,
    isUploading: Boolean,
    onAvatarClick: () -> Unit,
    onResetClick: () -> Unit,
) {
    val gradient = if (isVip) {
        MemberPremiumColors.bannerGradient
    } else {
        Brush.verticalGradient(listOf(MaterialTheme.colorScheme.primaryContainer, pageBackground))
    }
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(ProfileHeroHeight)
            .background(gradient)
            .combinedClickable(onClick = onAvatarClick, onLongClick = onResetClick),
        contentAlignment = Alignment.Center,
    ) {
        if (backgroundUrl.isNotBlank()) {
            AsyncImage(
                model = backgroundUrl,
                contentDescription = "背景图",
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        }
        if (isUploading) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.35f)),
                contentAlignment = Alignment.Center,
            ) {
                CircularProgressIndicator(color = Color.White)
            }
        }
    }
}

/**
 * Avatar (with the unread badge) beside name, username and e-mail. A tap on the avatar picks a
 * new one, a long press restores the default.
 */
@Composable
internal fun MineProfileIdentityRow(
    displayName: String,
    username: String,
    email: String,
    avatarUrl: String,
    isVip: Boolean,
    isUploadingAvatar: Boolean,
    unreadNotificationCount: Int,
    onAvatarClick: () -> Unit,
    onResetClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    Row(modifier = modifier, verticalAlignment = Alignment.Bottom) {
        BadgedBox(
            badge = {
                if (unreadNotificationCount > 0) {
                    Badge { Text(if (unreadNotificationCount > 99) "99+" else unreadNotificationCount.toString()) }
                }
            },
        ) {
            Box(modifier = Modifier.size(88.dp)) {
                MineProfileAvatarContent(
                    isMember = isVip,
                    onAvatarLongClick = onResetClick,
                    onAvatarClick = onAvatarClick,
                    avatarUrl = avatarUrl,
                    context = context,
                    uploadingAvatar = isUploadingAvatar,
                )(this)
            }
        }
        Column(
            modifier = Modifier.padding(start = 14.dp, bottom = 4.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = displayName,
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                if (isVip) {
                    Spacer(Modifier.width(8.dp))
                    MemberBadgeChip(compact = true)
                }
            }
            Text(
                text = "@$username",
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            if (email.isNotBlank()) {
                Text(
                    text = email,
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}

/** A labelled value card (the bio) with a hint; tapping it edits. */
@Composable
internal fun ProfileInfoCard(
    label: String,
    value: String,
    hint: String,
    onClick: () -> Unit,
) {
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp),
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Text(label, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.primary)
            Text(value, modifier = Modifier.padding(top = 6.dp), style = MaterialTheme.typography.bodyMedium)
            Text(
                hint,
                modifier = Modifier.padding(top = 6.dp),
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/** Label/value pairs in one row; a tap passes the label on. */
@Composable
internal fun StatsCard(
    items: List<Pair<String, String>>,
    onItemClick: (String) -> Unit,
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 8.dp),
            horizontalArrangement = Arrangement.SpaceEvenly,
        ) {
            items.forEach { (label, value) ->
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .clickable { onItemClick(label) }
                        .padding(vertical = 8.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(value, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                    Text(label, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
        }
    }
}

/** Member status with its expiry, and the way to redeem a card. */
@Composable
internal fun MemberRedeemBanner(
    isMember: Boolean,
    memberExpiresAt: Long,
    onRedeemClick: () -> Unit,
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(
            containerColor = if (isMember) MemberPremiumColors.surfaceTint else MaterialTheme.colorScheme.surface,
        ),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(modifier = Modifier.weight(1f)) {
                if (isMember) {
                    MemberBadgeChip()
                    Text(
                        formatMemberExpiryLabel(memberExpiresAt),
                        modifier = Modifier.padding(top = 6.dp),
                        style = MaterialTheme.typography.labelMedium,
                    )
                } else {
                    Text("当前为普通模式", style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
                }
            }
            FilledTonalButton(onClick = onRedeemClick) { Text("会员兑换") }
        }
    }
}

/** 0 (or less) means no end date. */
fun formatMemberExpiryLabel(memberExpiresAt: Long): String =
    if (memberExpiresAt <= 0L) {
        "永久有效"
    } else {
        "有效期至 " + SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(Date(memberExpiresAt))
    }
