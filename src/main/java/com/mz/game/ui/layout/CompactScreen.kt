package com.mz.game.ui.layout

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Immutable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * 当前窗口是否为紧凑宽度 / 紧凑高度（Material 窗口尺寸分级：宽 < 600dp、高 < 480dp）。
 */
@Immutable
data class CompactScreenInfo(
    val isCompactWidth: Boolean,
    val isCompactHeight: Boolean,
)

/** 读取当前配置的窗口尺寸，配置变化（旋转、分屏）时重新计算。 */
@Composable
fun rememberCompactScreen(): CompactScreenInfo {
    val configuration = LocalConfiguration.current
    val widthDp = configuration.screenWidthDp
    val heightDp = configuration.screenHeightDp
    return remember(widthDp, heightDp) {
        CompactScreenInfo(
            isCompactWidth = widthDp < 600,
            isCompactHeight = heightDp < 480,
        )
    }
}

/** 页面左右留白：窄屏 16dp，其余 24dp。 */
fun horizontalScreenPadding(info: CompactScreenInfo): Dp = if (info.isCompactWidth) 16.dp else 24.dp

/** 页面上下留白：低高度 12dp，其余 24dp。 */
fun verticalScreenPadding(info: CompactScreenInfo): Dp = if (info.isCompactHeight) 12.dp else 24.dp

/** 表头与第一个输入框之间的间距。 */
fun formTopSpacing(info: CompactScreenInfo): Dp = if (info.isCompactHeight) 16.dp else 32.dp

/** 相邻输入框之间的间距。 */
fun fieldSpacing(info: CompactScreenInfo): Dp = if (info.isCompactHeight) 8.dp else 12.dp

/** 输入区与主按钮之间的间距。 */
fun sectionSpacing(info: CompactScreenInfo): Dp = if (info.isCompactHeight) 16.dp else 24.dp

/** 表头图标尺寸。 */
fun headerLogoSize(info: CompactScreenInfo): Dp = if (info.isCompactHeight) 56.dp else 72.dp

/** 表头图标与标题之间的间距。 */
fun headerTitleSpacing(info: CompactScreenInfo): Dp = if (info.isCompactHeight) 8.dp else 16.dp
