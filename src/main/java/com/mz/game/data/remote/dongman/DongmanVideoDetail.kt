package com.mz.game.data.remote.dongman

/**
 * 设备端视频详情。
 */
data class DongmanVideoDetail(
    val id: Long,
    val name: String,
    val pic: String = "",
    val year: String = "",
    val area: String = "",
    val score: String = "",
    val commentCount: Int = 0,
    val type: String = "",
    val continu: String = "",
    val content: String = "",
    val parts: List<DongmanPart> = emptyList(),
)
