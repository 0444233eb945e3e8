/*
 * Shows one comic page through Coil, choosing the external or comic image loader by a flag. It
 * shows a spinner while the image loads, and the plain image content on success or error.
 */
package com.mz.game.feature.comic

import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import coil.compose.SubcomposeAsyncImage
import coil.compose.SubcomposeAsyncImageContent
import coil.request.ImageRequest
import com.mz.game.data.remote.ExternalHubImageLoader
import com.mz.game.data.remote.comic.ComicImageLoader

/** 漫画页图：显式关闭 Coil 淡入动画。 */
@Composable
fun ComicAnimatedPageImage(
    model: Any,
    external: Boolean,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.FillWidth
) {
    val context = LocalContext.current
    // The loader and the request are remembered so that recomposition reuses them. The loader is
    // rebuilt only when external changes.
    val imageLoader = remember(external) {
        if (external) {
            ExternalHubImageLoader.get()
        } else {
            ComicImageLoader.get()
        }
    }
    // Keyed only on model, so the request is rebuilt only when the page source changes.
    val request = remember(model) {
        ImageRequest.Builder(context)
            .data(model)
            .crossfade(false)
            .build()
    }
    SubcomposeAsyncImage(
        model = request,
        contentDescription = contentDescription,
        imageLoader = imageLoader,
        modifier = modifier,
        loading = { CircularProgressIndicator() },
        success = { SubcomposeAsyncImageContent() },
        error = { SubcomposeAsyncImageContent() },
        contentScale = contentScale
    )
}
