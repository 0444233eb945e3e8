package com.mz.game.feature.comic.aggregation

/** LazyGridScope.items 默认的 contentType：每项都返回 null。 */
internal object DefaultGridItemKey : (Any?) -> Any? {
    /**
     * Returns null for every item, so all items share one content type.
     */
    override fun invoke(item: Any?): Any? = null
}
