package com.mz.game.feature.hot

/** 列表 items 的默认 contentType：任意项均返回 null。 */
internal object ItemKeyDefault : (Any?) -> Any? {
    /**
     * Every item gets the same null content type, so no item is told apart by type.
     */
    override fun invoke(single: Any?): Any? = null
}
