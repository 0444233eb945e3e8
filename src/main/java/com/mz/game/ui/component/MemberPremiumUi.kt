/*
 * Provides Compose pieces that mark a member in the UI: a flag check that turns a nullable Int
 * into a Boolean, a pill-shaped badge, a banner that embeds that badge, two Modifier extensions
 * that add a gold border or ring only when enabled, and a home-screen status card that picks its
 * colors, icon and texts from one isMember flag. The modifiers and the card take a Boolean, which
 * isMemberFlag can produce. Their shared colors come from MemberPremiumColors, and no composable
 * here keeps any state of its own.
 */
package com.mz.game.ui.component

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Only exactly 1 counts as a member, so null, 0, 2 or any other value gives false.
 */
fun isMemberFlag(value: Int?): Boolean = value == 1

/**
 * Every size follows compact: when it is true the icon is 12dp with 2dp end padding and the text
 * is 9sp, otherwise the icon is 14dp with 4dp padding and the text is 11sp.
 */
@Composable
fun MemberBadgeChip(
    modifier: Modifier = Modifier,
    compact: Boolean = false,
    label: String = "赞赏会员"
) {
    // A 999dp corner radius is larger than the chip's height, so the corners clamp to fully round
    // pill ends. Clip comes before background so the gradient is cut to that shape.
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(999.dp))
            .background(MemberPremiumColors.bannerGradient)
            .border(1.dp, MemberPremiumColors.gold.copy(alpha = 0.55f), RoundedCornerShape(999.dp))
            .padding(horizontal = if (compact) 6.dp else 8.dp, vertical = if (compact) 2.dp else 3.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The padding comes after size, so it takes space from the fixed box. At 14dp with 4dp end
        // padding the glyph gets 10dp of width, and the padding acts as the gap before the label.
        Icon(
            imageVector = Icons.Filled.Star,
            contentDescription = null,
            modifier = Modifier
                .size(if (compact) 12.dp else 14.dp)
                .padding(end = if (compact) 2.dp else 4.dp),
            tint = MemberPremiumColors.goldDeep
        )
        Text(
            text = label,
            color = Color(0xFF7A4E00),
            fontSize = if (compact) 9.sp else 11.sp,
            fontWeight = FontWeight.Bold
        )
    }
}

@Composable
fun MemberPremiumBanner(
    text: String,
    modifier: Modifier = Modifier
) {
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(14.dp))
            .background(MemberPremiumColors.bannerGradient)
            .border(1.dp, MemberPremiumColors.gold.copy(alpha = 0.35f), RoundedCornerShape(14.dp))
            .padding(horizontal = 14.dp, vertical = 10.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The banner always shows the compact chip with its default label, and the text
            // parameter only fills the Text that follows it.
            MemberBadgeChip(compact = true)
            Text(
                text = text,
                modifier = Modifier.padding(start = 10.dp),
                color = Color(0xFF5C4A1F),
                fontWeight = FontWeight.Medium,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}

fun Modifier.memberPremiumCardBorder(
    enabled: Boolean,
    cornerRadius: Dp = 16.dp
): Modifier {
    // Returning the receiver unchanged when the flag is off lets callers chain this modifier
    // unconditionally.
    if (!enabled) return this
    // The border and the tinted fill use the same corner radius, so their outlines match whatever
    // cornerRadius the caller passes.
    return border(1.dp, MemberPremiumColors.gold.copy(alpha = 0.45f), RoundedCornerShape(cornerRadius))
        .background(MemberPremiumColors.surfaceTint.copy(alpha = 0.35f), RoundedCornerShape(cornerRadius))
}

fun Modifier.memberAvatarRing(
    enabled: Boolean,
    strokeWidth: Dp = 2.5.dp
): Modifier {
    if (!enabled) return this
    // The border draws inside the component's bounds, so a 2.5dp ring covers the outer 2.5dp of
    // the avatar rather than adding to its size.
    return border(strokeWidth, MemberPremiumColors.ringGradient, CircleShape)
}

/**
 * 首页「赞赏会员」状态卡片：区分会员享有的加速能力与普通模式下的限制。
 */
@Composable
fun HomeMemberAccelerateStatusCard(
    isMember: Boolean,
    modifier: Modifier = Modifier
) {
    // The shadow, clip and border all reuse this one shape, so all three share the 18dp corners.
    val shape = RoundedCornerShape(18.dp)
    val gradient = if (isMember) {
        Brush.linearGradient(
            colors = listOf(
                Color(0xFF2A2140),
                Color(0xFF4A3270),
                Color(0xFF6B4F1A)
            )
        )
    } else {
        Brush.linearGradient(
            colors = listOf(
                Color(0xFF1E293B),
                Color(0xFF334155),
                Color(0xFF475569)
            )
        )
    }
    // One accent color drives the icon tint, the badge fill and outline, the card border and the
    // shadow spot color, each at its own alpha.
    val accent = if (isMember) MemberPremiumColors.gold else Color(0xFF93C5FD)
    val title = if (isMember) "赞赏会员高级加速已经启用" else "当前为普通模式"
    val description = if (isMember) {
        "所有视频图片都会优先派送"
    } else {
        "可以体验全部功能，但是无法体验赞赏会员拥有的资源加速功能"
    }
    val badge = if (isMember) "赞赏会员" else "普通模式"

    // Order matters here. The first padding is an outer margin that leaves room for the shadow.
    // The shadow comes before clip so it is not cut off. Clip comes before background so the
    // gradient is cut to the corners. The last padding(12) is inner spacing.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 6.dp)
            .shadow(
                elevation = 10.dp,
                shape = shape,
                spotColor = accent.copy(alpha = 0.35f)
            )
            .clip(shape)
            .background(gradient)
            .border(1.dp, accent.copy(alpha = 0.45f), shape)
            .padding(12.dp)
    ) {
        Row(verticalAlignment = Alignment.Top) {
            Box(
                modifier = Modifier
                    .size(40.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(accent.copy(alpha = 0.18f))
                    .border(1.dp, accent.copy(alpha = 0.4f), RoundedCornerShape(12.dp)),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    imageVector = if (isMember) Icons.Filled.Bolt else Icons.Filled.Speed,
                    contentDescription = null,
                    modifier = Modifier.size(22.dp),
                    tint = accent
                )
            }
            // weight(1f) gives the text column whatever width is left after the 40dp icon box, so
            // a long description wraps instead of pushing the row wider.
            Column(modifier = Modifier
                .weight(1f)
                .padding(start = 10.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = badge,
                        modifier = Modifier
                            .clip(RoundedCornerShape(999.dp))
                            .background(accent.copy(alpha = 0.2f))
                            .border(1.dp, accent.copy(alpha = 0.45f), RoundedCornerShape(999.dp))
                            .padding(horizontal = 8.dp, vertical = 2.dp),
                        color = accent,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Bold
                    )
                    // The extra label appears only in member mode, so the non-member badge stands
                    // alone.
                    if (isMember) {
                        Text(
                            text = "优先派送",
                            modifier = Modifier.padding(start = 6.dp),
                            color = Color.White.copy(alpha = 0.72f),
                            fontSize = 10.sp,
                            fontWeight = FontWeight.Medium
                        )
                    }
                }
                Text(
                    text = title,
                    modifier = Modifier.padding(top = 6.dp),
                    color = Color.White,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleSmall
                )
                // Setting lineHeight to 16sp here overrides the line height from the bodySmall
                // style.
                Text(
                    text = description,
                    modifier = Modifier.padding(top = 4.dp),
                    color = Color.White.copy(alpha = 0.82f),
                    lineHeight = 16.sp,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
}
