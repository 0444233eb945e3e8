/*
 * Renders a round profile avatar showing either a remote image or a bundled default picture,
 * outlined by a member ring or a plain border, with tap and long-press handlers and either a
 * camera badge or an upload overlay. All inputs are fixed at construction, so the caller builds a
 * new instance whenever a value such as uploadingAvatar changes, then calls invoke from
 * composition. Inside the outer Box the layers stack in declaration order: the image first, then
 * the overlay or the badge on top.
 */
package com.mz.game.feature.mine

import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.mz.game.R
import com.mz.game.ui.component.memberAvatarRing

/**
 * 个人中心头像区域内容：圆形背景、会员光环或普通描边、点击与长按回调、相机角标或上传中加载。
 */
internal class MineProfileAvatarContent(
    private val isMember: Boolean,
    private val onAvatarLongClick: () -> Unit,
    private val onAvatarClick: () -> Unit,
    private val avatarUrl: String,
    private val context: Context,
    private val uploadingAvatar: Boolean
) {
    /**
     * As an operator, an instance can be called like a function; it reads theme colors, so it must
     * be called during composition.
     */
    @Composable
    operator fun invoke(badgedBox: BoxScope) {
        val surfaceColor = MaterialTheme.colorScheme.surface
        // Clipping before the background keeps the surface fill inside the circle, and fillMaxSize
        // takes the size from the parent.
        val baseModifier = Modifier
            .fillMaxSize()
            .clip(CircleShape)
            .background(surfaceColor)
        // Both outlines are 3dp wide: members get memberAvatarRing, and others get a border in the
        // surface color at 95% alpha.
        val ringOrBorder = if (isMember) {
            Modifier.memberAvatarRing(enabled = true, strokeWidth = 3.dp)
        } else {
            Modifier.border(
                width = 3.dp,
                color = MaterialTheme.colorScheme.surface.copy(alpha = 0.95f),
                shape = CircleShape
            )
        }
        // Padding after the outline insets everything that follows by 3dp, so the image sits
        // inside the ring rather than under it.
        val avatarBaseModifier = baseModifier.then(ringOrBorder).padding(3.dp)
        // Because the clickable comes after the padding, taps and long-presses register on the
        // inner circle inside the 3dp outline.
        Box(
            modifier = avatarBaseModifier.combinedClickable(
                onLongClick = onAvatarLongClick,
                onClick = onAvatarClick
            ),
            contentAlignment = Alignment.Center
        ) {
            // isBlank treats an empty or whitespace-only URL as missing, so a value like " " shows
            // the bundled drawable instead of attempting a load.
            val hasAvatarUrl = !avatarUrl.isBlank()
            if (hasAvatarUrl) {
                // With crossfade enabled, the loaded picture fades in; Crop scales it to fill the
                // circle, cutting off whatever overflows.
                val request = ImageRequest.Builder(context)
                    .data(avatarUrl)
                    .crossfade(true)
                    .build()
                AsyncImage(
                    model = request,
                    contentDescription = "头像",
                    modifier = Modifier
                        .fillMaxSize()
                        .clip(CircleShape),
                    contentScale = ContentScale.Crop
                )
            } else {
                Image(
                    painter = painterResource(id = R.drawable.usertx),
                    contentDescription = "头像",
                    modifier = Modifier
                        .fillMaxSize()
                        .clip(CircleShape),
                    contentScale = ContentScale.Crop
                )
            }
            // Upload state selects exactly one of two layers: a darkened overlay with a spinner,
            // or the camera badge.
            if (uploadingAvatar) {
                // Declared after the image, this 35% black layer draws on top of it and covers the
                // whole avatar.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .clip(CircleShape)
                        .background(Color.Black.copy(alpha = 0.35f)),
                    contentAlignment = Alignment.Center
                ) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(28.dp),
                        color = Color.White,
                        strokeWidth = 2.dp
                    )
                }
            } else {
                // align is BoxScope's, placing the 24dp badge in the bottom-right corner; the 14dp
                // icon leaves a 5dp margin on each side.
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .size(24.dp)
                        .clip(CircleShape)
                        .background(MaterialTheme.colorScheme.primary),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        imageVector = Icons.Default.PhotoCamera,
                        contentDescription = "更换头像",
                        modifier = Modifier.size(14.dp),
                        tint = MaterialTheme.colorScheme.onPrimary
                    )
                }
            }
        }
    }
}
