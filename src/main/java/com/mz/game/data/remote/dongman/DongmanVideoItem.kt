package com.mz.game.data.remote.dongman

/**
 * 设备端列表卡片。
 */
data class DongmanVideoItem(
    val id: Long,
    val cid: Int = 0,
    val name: String,
    val pic: String = "",
    val year: String = "",
    val type: String = "",
    val continu: String = "",
    val hits: String = "",
)
