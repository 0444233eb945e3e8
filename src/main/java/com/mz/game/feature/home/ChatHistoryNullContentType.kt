package com.mz.game.feature.home

// Default content type for lazy items: every item maps to null.
internal object ChatHistoryNullContentType : Function1<Any?, Any?> {
    /**
     * One null type for all items lets any item reuse another's composition.
     */
    override fun invoke(p1: Any?): Any? = null
}
