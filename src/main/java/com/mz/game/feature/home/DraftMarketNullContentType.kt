package com.mz.game.feature.home

// Default content type for lazy items: every item maps to null.
internal object DraftMarketNullContentType : Function1<Any?, Any?> {
    /**
     * A single null type lets every draft item share one reuse pool.
     */
    override fun invoke(p1: Any?): Any? = null
}
