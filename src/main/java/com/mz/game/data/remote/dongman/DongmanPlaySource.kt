package com.mz.game.data.remote.dongman

/**
 * 单条播放源。
 */
data class DongmanPlaySource(
    val play: String,
    val playZh: String = "",
    val part: String = "",
    val url: String,
    val parse: String = "",
)
