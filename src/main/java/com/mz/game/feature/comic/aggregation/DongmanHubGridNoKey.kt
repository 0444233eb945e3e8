/*
 * Key function that ignores its item and always returns null.
 */
package com.mz.game.feature.comic.aggregation

private object DongmanHubGridNoKey : (Any?) -> Any? {

    override fun invoke(item: Any?): Any? {
        return null
    }
}
