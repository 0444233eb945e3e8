package com.mz.game.data.remote.dongman

/** 动漫频道（顶级分类）；列表按 [weight] 排列。 */
data class DongmanChannel(
    val id: Int,
    val name: String,
    val weight: Int = 0,
)
