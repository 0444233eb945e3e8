/*
 * Holds one page of video cards along with its paging figures.
 */
package com.mz.game.data.remote.dongman

/** 分页结果。[total] 为 0 时据本页条数判断 [hasMore]。 */
data class DongmanVideoPage(
    val items: List<DongmanVideoItem>,
    val page: Int,
    val limit: Int,
    val total: Int = 0,
) {
    /**
     * For example, page 2, limit 20 and total 45 give 40 < 45, so true.
     */
    val hasMore: Boolean get() = if (total > 0) page * limit < total else items.size >= limit
}
