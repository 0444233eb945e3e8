/*
 * Chooses how to draw a download task's icon. Ids with a hub prefix and a nonblank icon go through
 * the hub image path. Other nonblank icons load directly with Coil and a crossfade. A blank or
 * null icon gets a fixed indigo gradient box.
 */
package com.mz.game.ui.component

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import coil.compose.AsyncImage
import coil.request.ImageRequest

/**
 * 软件 id 为 `hubId:资源id` 时走站外资源，否则直接加载完整 url；无图标时显示渐变占位。
 */
@Composable
fun DownloadTaskIcon(
    softwareId: String,
    iconUrl: String?,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    scale: ContentScale = ContentScale.Crop,
) {
    val hubId = ExternalDownloadTaskIds.parseHubId(softwareId)
    when {
        // Both conditions are needed: a hub id with a blank icon falls through to the gradient,
        // because ExternalResourceImage would draw nothing for it.
        hubId != null && !iconUrl.isNullOrBlank() ->
            ExternalResourceImage(
                url = iconUrl,
                hubId = hubId,
                contentDescription = contentDescription,
                modifier = modifier,
                scale = scale,
            )
        // Reached for plain ids like "abc" or ":x", where parseHubId returns null and iconUrl is
        // taken as a complete address.
        !iconUrl.isNullOrBlank() -> {
            val context = LocalContext.current
            AsyncImage(
                model = ImageRequest.Builder(context)
                    .data(iconUrl)
                    .crossfade(true)
                    .build(),
                contentDescription = contentDescription,
                modifier = modifier,
                contentScale = scale,
            )
        }
        else ->
            Box(
                modifier = modifier.background(
                    Brush.linearGradient(
                        listOf(Color(0xFF5C6BC0), Color(0xFF3949AB)),
                    ),
                ),
            )
    }
}
