/*
 * Loads a comic image from a path and picks one of two loaders by whether the resolved URL is a
 * proxy URL. The URL is resolved once per path, and the loader choice and the request are cached
 * per URL, so recomposing with the same path reuses them. The same surface-variant placeholder
 * fills the space while loading and after a failure. A null or blank path renders nothing.
 */
package com.mz.game.ui.component

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import coil.compose.SubcomposeAsyncImage
import coil.compose.SubcomposeAsyncImageContent
import coil.request.ImageRequest
import com.mz.game.data.remote.ExternalHubImageLoader
import com.mz.game.data.remote.comic.ComicAssetUrls
import com.mz.game.data.remote.comic.ComicImageLoader

/** 漫画图：代理 URL 用 [ExternalHubImageLoader]；其余用 [ComicImageLoader]。 */
@Composable
fun ComicDirectImage(
    path: String?,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    scale: ContentScale = ContentScale.Crop,
) {
    if (path.isNullOrBlank()) return
    val context = LocalContext.current
    // Keyed on path, so resolution reruns only when the path changes.
    val url = remember(path) { ComicAssetUrls.resolve(path) }
    val useExternalHub = remember(url) { ComicAssetUrls.isProxyUrl(url) }
    val imageLoader = if (useExternalHub) {
        ExternalHubImageLoader.get()
    } else {
        ComicImageLoader.get()
    }
    // Keyed on url alone, so a new request is built only when the resolved URL changes; crossfade
    // animates the swap from placeholder to image.
    val request = remember(url) {
        ImageRequest.Builder(context)
            .data(url)
            .crossfade(true)
            .build()
    }
    // The loading and error slots draw the same box, so a failed load looks the same as one still
    // in progress.
    SubcomposeAsyncImage(
        model = request,
        contentDescription = contentDescription,
        imageLoader = imageLoader,
        modifier = modifier,
        loading = {
            Box(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.surfaceVariant))
        },
        success = { SubcomposeAsyncImageContent() },
        error = {
            Box(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.surfaceVariant))
        },
        contentScale = scale,
    )
}
