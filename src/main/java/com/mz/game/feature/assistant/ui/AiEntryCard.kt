/*
 * Draws a full-width, rounded, clickable card that invites the user into the assistant. The caller
 * fills its text slots, and the colours come from MemberPremiumColors. The outer Box stacks its
 * layers in order: a gradient background, two translucent circles, then a content row with an icon
 * badge, a weighted text column and a call-to-action capsule. The whole card surface triggers
 * onClick, while the capsule has no handler of its own. The function holds no state and recomposes
 * purely from its parameters.
 */
package com.mz.game.feature.assistant.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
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
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.mz.game.ui.component.MemberPremiumColors

/**
 * 智能助手入口卡片: 渐变底牌 + 图标徽章 + 标题 / 副文案 / 标签 + CTA 胶囊。
 *
 * [outerPadding] 为 true 时, 卡片外侧额外加水平 12dp、垂直 6dp 的边距。
 */
@Composable
fun AiEntryCard(
    title: String,
    subtitle: String,
    tags: List<String>,
    cta: String,
    icon: ImageVector,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    outerPadding: Boolean = true,
) {
    // One shape is shared by the shadow, clip and border, so all three follow the same 20dp
    // corners.
    val shape = RoundedCornerShape(20.dp)
    val gold = MemberPremiumColors.gold
    val violet = MemberPremiumColors.violet

    // Modifier order matters here. The optional outer padding comes before shadow and clickable,
    // so the margin is neither shaded nor tappable. The shadow comes before clip so it is not cut
    // off. The clip comes before clickable and background, so the ripple and gradient stay inside
    // the rounded corners. The border is drawn last, over the background.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .then(if (outerPadding) Modifier.padding(horizontal = 12.dp, vertical = 6.dp) else Modifier)
            .shadow(14.dp, shape, spotColor = violet.copy(alpha = 0.45f))
            .clip(shape)
            .clickable(onClick = onClick)
            .background(
                Brush.linearGradient(listOf(Color(0xFF1A1428), Color(0xFF3D2A6E), Color(0xFF6B4F1A))),
            )
            .border(
                1.dp,
                Brush.linearGradient(
                    listOf(
                        gold.copy(alpha = 0.75f),
                        violet.copy(alpha = 0.55f),
                        gold.copy(alpha = 0.35f),
                    ),
                ),
                shape,
            ),
    ) {
        // 装饰光斑
        Box(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(top = 4.dp, end = 28.dp)
                .size(88.dp)
                .clip(CircleShape)
                .background(gold.copy(alpha = 0.12f)),
        )
        // This circle is anchored bottom-start with no bottom padding, so the card's clip trims
        // any part past the edge. Both glow circles are declared before the Row and therefore
        // paint beneath the content.
        Box(
            modifier = Modifier
                .align(Alignment.BottomStart)
                .padding(start = 48.dp)
                .size(64.dp)
                .clip(CircleShape)
                .background(violet.copy(alpha = 0.16f)),
        )

        // The 14dp padding sets one shared inset for the badge, the text column and the capsule.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 14.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // 图标徽章: 48dp, ringGradient 描边
            Box(
                modifier = Modifier
                    .size(48.dp)
                    .border(1.5.dp, MemberPremiumColors.ringGradient, CircleShape)
                    .padding(2.dp)
                    .clip(CircleShape)
                    .background(Color.White.copy(alpha = 0.08f)),
                contentAlignment = Alignment.Center,
            ) {
                // The badge's 2dp padding sits between the ring and the clip, so the tinted fill
                // is a 44dp circle with a gap inside the ring. The null content description keeps
                // this decorative icon out of accessibility reading, and the title carries the
                // meaning.
                Icon(icon, null, modifier = Modifier.size(24.dp), tint = gold)
            }
            // weight(1f) gives the text column whatever width remains after the 48dp badge and the
            // capsule, so long text wraps instead of pushing the capsule out.
            Column(modifier = Modifier.weight(1f).padding(horizontal = 12.dp)) {
                Text(
                    text = title,
                    color = Color.White,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Bold,
                )
                // The subtitle takes the theme's bodySmall style, while title and tags use fixed
                // sizes, so only the subtitle follows theme typography.
                Text(
                    text = subtitle,
                    color = Color.White.copy(alpha = 0.78f),
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.padding(top = 3.dp),
                )
                // An empty list skips the tag row entirely, so no 8dp gap is left under the
                // subtitle.
                if (tags.isNotEmpty()) {
                    Row(
                        modifier = Modifier.padding(top = 8.dp),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Tags render in list order, and duplicate strings each get their own
                        // pill.
                        tags.forEach { tag ->
                            Text(
                                text = tag,
                                color = gold,
                                fontSize = 10.sp,
                                fontWeight = FontWeight.SemiBold,
                                modifier = Modifier
                                    .clip(RoundedCornerShape(999.dp))
                                    .background(gold.copy(alpha = 0.14f))
                                    .border(1.dp, gold.copy(alpha = 0.35f), RoundedCornerShape(999.dp))
                                    .padding(horizontal = 8.dp, vertical = 2.dp),
                            )
                        }
                    }
                }
            }
            // The 999dp radius is larger than the capsule's height, and RoundedCornerShape clamps
            // it to half the smaller side, giving fully round ends for any label length.
            Row(
                modifier = Modifier
                    .clip(RoundedCornerShape(999.dp))
                    .background(Brush.horizontalGradient(listOf(gold, MemberPremiumColors.goldDeep)))
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The label and arrow share one fixed colour so both contrast with the gold
                // gradient behind them.
                Text(
                    text = cta,
                    color = Color(0xFF2A1A00),
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                )
                // The auto-mirrored arrow flips to point left in right-to-left layouts.
                Icon(
                    Icons.AutoMirrored.Rounded.KeyboardArrowRight,
                    null,
                    modifier = Modifier.size(16.dp),
                    tint = Color(0xFF2A1A00),
                )
            }
        }
    }
}
