/*
 * Holds the display data for one game preview; only id, name, rating, download count, tag and
 * accent color must be given, and every other field has a default.
 */
package com.mz.game.feature.main

import androidx.compose.ui.graphics.Color

data class PreviewGameItem(
    val id: Int,
    val name: String,
    val rating: Float,
    val downloadCount: Int,
    val tag: String,
    val accentColor: Color,
    val packageSize: String = "128MB",
    val publishDate: String = "2025-06-01",
    val category: String = "独立游戏",
    val intro: String = "一款精心制作的独立游戏，欢迎体验。[独立][推荐][高分]",
    val uploaderName: String = "示例官方",
    val uploaderUsername: String = "shili",
    val ratingCount: Int = 128,
    val screenshotColors: List<Color> = emptyList()
) {
    /** Falls back to shades of the accent color when no screenshots are given. */
    val displayScreenshots: List<Color>
        get() = if (screenshotColors.isEmpty()) {
            // An empty list yields three placeholders in the accent hue, at full, 0.75 and 0.55
            // alpha, so screenshot rows never render empty.
            listOf(accentColor, accentColor.copy(alpha = 0.75f), accentColor.copy(alpha = 0.55f))
        } else screenshotColors
}
