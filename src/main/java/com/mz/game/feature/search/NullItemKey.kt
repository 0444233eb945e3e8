/*
 * A function that ignores its argument and always returns null.
 */
package com.mz.game.feature.search

private class NullItemKey : (Any?) -> Any? {
    override fun invoke(p1: Any?) = null
}
