package com.mz.game.feature.hot

/**
 * 热点列表的一个 Tab：[id] 作为 tab 参数传给仓库，[label] 是胶囊上的文字。
 */
internal data class HotFeedTab(
    val id: String,
    val label: String,
)
