/*
 * Draws a cover image in two layers. A thumbnail URL derived from the original is shown at once,
 * and the original is drawn over it with an alpha that animates from 0 to 1 once Coil reports
 * success. If no thumbnail URL can be derived, one plain AsyncImage shows the original, with
 * crossfade turned off when the URL looks animated. Load state lives in flags remembered per url,
 * so a new url resets them.
 */
package com.mz.game.ui.component

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.BrokenImage
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.mz.game.data.remote.MzImageTransform

/**
 * 列表/卡片封面：先展示缩略图，再加载原图。
 * 原图加载完成后以透明度平滑过渡叠加在缩略图上。
 */
@Composable
fun ProgressiveMzImage(
    url: String?,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    scale: ContentScale = ContentScale.Crop,
) {
    // A null or blank url draws nothing at all, not even the background box.
    if (url.isNullOrBlank()) return
    val context = LocalContext.current
    // Keyed on url, so the thumbnail URL is recomputed only when url changes; null means no
    // thumbnail variant exists.
    val thumbUrl = remember(url) { MzImageTransform.buildListThumbnailUrl(url) }
    if (thumbUrl == null) {
        // Fallback path: no layering, no background and no error icon.
        AsyncImage(
            model = ImageRequest.Builder(context)
                .data(url)
                .crossfade(!MzImageTransform.isLikelyAnimated(url))
                .build(),
            contentDescription = contentDescription,
            modifier = modifier,
            contentScale = scale,
        )
        // Returning here means the remembered flags below exist only on the layered path.
        return
    }

    // Both flags reset to false for a new url, so the new original starts hidden.
    var fullLoaded by remember(url) { mutableStateOf(false) }
    var fullError by remember(url) { mutableStateOf(false) }
    // On success fullLoaded turns true and alpha moves from 0 to 1 over 280 ms, revealing the
    // original over the thumbnail.
    val fullAlpha by animateFloatAsState(
        targetValue = if (fullLoaded) 1f else 0f,
        animationSpec = tween(280),
        label = "progressiveFullAlpha",
    )

    // The background color shows while the thumbnail is still loading or has failed.
    Box(
        modifier = modifier.background(MaterialTheme.colorScheme.surfaceContainerHighest),
    ) {
        // 1) Thumb 立即展示
        AsyncImage(
            model = ImageRequest.Builder(context)
                .data(thumbUrl)
                .build(),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = scale,
        )
        // 2) Full 画质加载完成后，以 alpha 平滑叠上
        AsyncImage(
            model = ImageRequest.Builder(context)
                .data(url)
                .build(),
            contentDescription = contentDescription,
            modifier = Modifier
                .fillMaxSize()
                .alpha(fullAlpha),
            contentScale = scale,
            onSuccess = {
                fullLoaded = true
                fullError = false
            },
            onError = { fullError = true },
        )
        // 3) 原片加载失败且未成功过时，居中显示破图图标
        if (fullError && !fullLoaded) {
            // A later success sets fullLoaded and clears fullError, which hides this icon again.
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = Icons.Outlined.BrokenImage,
                    contentDescription = null,
                    modifier = Modifier.size(22.dp),
                    tint = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.5f),
                )
            }
        }
    }
}
