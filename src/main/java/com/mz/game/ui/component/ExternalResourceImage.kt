/*
 * Loads images for hub-hosted resources. RetrofitClient.buildExternalAssetUrl turns the hub id and
 * path into a full address, which is fetched with ExternalHubImageLoader instead of the default
 * loader. ExternalResourceImage shows a progress spinner while loading and a broken-image icon on
 * failure, both on the surfaceVariant background. ExternalUserAvatar wraps it and shows a bundled
 * default avatar when no url is given.
 */
package com.mz.game.ui.component

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BrokenImage
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import coil.compose.SubcomposeAsyncImage
import coil.compose.SubcomposeAsyncImageContent
import coil.request.ImageRequest
import com.mz.game.R
import com.mz.game.data.remote.ExternalHubImageLoader
import com.mz.game.data.remote.RetrofitClient

/**
 * 按 hubId 拼出站外资源地址并加载图片；url 为空时不显示任何内容。
 */
@Composable
fun ExternalResourceImage(
    url: String?,
    hubId: String,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    scale: ContentScale = ContentScale.Crop,
) {
    // Returns before composing anything, so a null or blank url leaves the slot empty rather than
    // showing the error state.
    if (url.isNullOrBlank()) return
    val context = LocalContext.current
    // Trimming keeps the remember key stable, so " h1" and "h1" share one request.
    val normalized = hubId.trim()
    // The request is rebuilt only when url or the trimmed hub id changes, not on every
    // recomposition; context is not part of the key.
    val model = remember(url, normalized) {
        ImageRequest.Builder(context)
            .data(RetrofitClient.buildExternalAssetUrl(normalized, url))
            .crossfade(true)
            .build()
    }
    SubcomposeAsyncImage(
        model = model,
        contentDescription = contentDescription,
        imageLoader = ExternalHubImageLoader.get(),
        modifier = modifier,
        contentScale = scale,
        loading = {
            Box(
                Modifier
                    .fillMaxSize()
                    .background(MaterialTheme.colorScheme.surfaceVariant),
                contentAlignment = Alignment.Center,
            ) {
                CircularProgressIndicator(Modifier.size(24.dp), strokeWidth = 2.dp)
            }
        },
        success = {
            SubcomposeAsyncImageContent()
        },
        error = {
            Box(
                Modifier
                    .fillMaxSize()
                    .background(MaterialTheme.colorScheme.surfaceVariant),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    Icons.Filled.BrokenImage,
                    contentDescription = null,
                    tint = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        },
    )
}

/**
 * Passes a null content description, so accessibility services do not announce the avatar.
 */
@Composable
fun ExternalUserAvatar(
    url: String?,
    hubId: String,
    modifier: Modifier = Modifier,
    scale: ContentScale = ContentScale.Crop,
) {
    // A null or blank url shows the bundled usertx drawable instead of the empty slot that
    // ExternalResourceImage would leave.
    if (url.isNullOrBlank()) {
        Image(
            painter = painterResource(R.drawable.usertx),
            contentDescription = null,
            modifier = modifier,
            contentScale = scale,
        )
        return
    }
    ExternalResourceImage(
        url = url,
        hubId = hubId,
        contentDescription = null,
        modifier = modifier,
        scale = scale,
    )
}
