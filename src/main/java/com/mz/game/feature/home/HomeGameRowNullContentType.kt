package com.mz.game.feature.home

import com.mz.game.domain.model.SoftwareDisplayItem

// Default content type for the game row items: none.
internal object HomeGameRowNullContentType : (SoftwareDisplayItem) -> Nothing? {
    /**
     * Every item maps to null, so no row gets a distinct content type.
     */
    override fun invoke(p1: SoftwareDisplayItem): Nothing? = null
}
