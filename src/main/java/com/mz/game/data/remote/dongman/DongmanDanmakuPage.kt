package com.mz.game.data.remote.dongman

/** 弹幕单页结果 */
data class DongmanDanmakuPage(
    val total: Int = 0,
    val items: List<DongmanDanmakuItem> = emptyList(),
)
