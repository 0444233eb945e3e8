package com.mz.game.ui.component.carousel

import androidx.compose.ui.tooling.preview.Preview

/** 组件预览：浅色背景。 */
@Preview(showBackground = true)
annotation class CommunityPreview
