package com.mz.game.feature.comic.aggregation

// Default content type for grid items: every item shares the same (null) type.
internal object JmDownloadListNoContentType : (Any?) -> Nothing? {
    /**
     * The Nothing? return type lets this fit any item type's content type parameter.
     */
    override fun invoke(p1: Any?): Nothing? = null
}
