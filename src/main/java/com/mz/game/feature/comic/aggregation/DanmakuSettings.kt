/*
 * Danmaku display settings, defaulting to enabled, normal speed and font scale, 0.92 opacity and
 * six tracks.
 */
package com.mz.game.feature.comic.aggregation

data class DanmakuSettings(val enabled: Boolean = true, val speed: Float = 1f, val opacity: Float = 0.92f, val fontScale: Float = 1f, val trackCount: Int = 6)
