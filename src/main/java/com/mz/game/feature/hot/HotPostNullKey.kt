/*
 * A content-type function that ignores its argument and returns null for any element.
 */
package com.mz.game.feature.hot

/**
 * 默认内容类型：对任意元素都返回 null
 */
@Suppress("UNUSED_PARAMETER")
internal object HotPostNullKey : (Any?) -> Any? {
    override fun invoke(p1: Any?): Nothing? = null
}
