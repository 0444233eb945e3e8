/*
 * One danmaku entry, placed by millisecond time point, opaque white by default.
 */
package com.mz.game.data.remote.dongman

data class DongmanDanmakuItem(
    val id: Long,
    val uid: Long = 0L,
    val timePointMs: Long,
    val text: String,
    val colorArgb: Int = 0xFFFFFFFF.toInt(),
)
