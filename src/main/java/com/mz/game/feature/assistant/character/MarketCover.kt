/*
 * Holds shared constants for the character-card market and draws card cover images through Coil.
 * When the URL is blank, the image is still loading, or the load fails, the app's launcher icon is
 * shown instead.
 */
package com.mz.game.feature.assistant.character

import android.graphics.drawable.Drawable
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import coil.compose.AsyncImage
import coil.request.ImageRequest

const val PERSONA_MAX_CHARS = 10_000

/** 角色卡市场分类（共 8 类） */
val MARKET_CATEGORIES = listOf("助手", "恋爱", "二次元", "搞笑", "故事", "学习", "游戏", "其他")

/** Compose 里取应用 launcher 图标 —— 配图缺失/失败时的兜底 */
@Composable
fun rememberAppIcon(): Drawable {
    val context = LocalContext.current

    // Keyed on context, so the PackageManager icon lookup runs once per context rather than on
    // every recomposition.
    return remember(context) {
        context.packageManager.getApplicationIcon(context.packageName)
    }
}

/**
 * 角色卡配图：url 有值且加载成功就显示原图，加载失败 / 留空都回落到应用 launcher 图标。
 */
@Composable
fun MarketCoverImage(
    url: String,
    contentDescription: String?,
    modifier: Modifier = Modifier.fillMaxSize(),
    scale: ContentScale = ContentScale.Crop
) {
    val context = LocalContext.current
    val appIcon = rememberAppIcon()
    // A blank or whitespace-only url, such as "  ", is replaced by the icon Drawable itself, so
    // the request then loads the icon directly.
    val model = url.trim().ifBlank { appIcon }

    // Placeholder, error and fallback all use the icon, so it covers the loading, failed and
    // null-data states.
    AsyncImage(
        model = ImageRequest.Builder(context)
            .data(model)
            .placeholder(appIcon)
            .error(appIcon)
            .fallback(appIcon)
            .crossfade(true)
            .build(),
        contentDescription = contentDescription,
        modifier = modifier,
        contentScale = scale
    )
}
