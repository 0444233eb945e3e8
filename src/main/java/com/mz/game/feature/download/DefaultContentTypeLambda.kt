package com.mz.game.feature.download

// Default content type for lazy list items: none.
internal object DefaultContentTypeLambda : (Any?) -> Nothing? {
    /**
     * Returns null for every item, so no item gets a distinct type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
