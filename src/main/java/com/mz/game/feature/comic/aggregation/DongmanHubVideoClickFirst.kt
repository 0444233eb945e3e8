/*
 * Binds one video item to onVideoClick as a no-argument click handler; each invoke passes that
 * same item.
 */
package com.mz.game.feature.comic.aggregation

import com.mz.game.data.remote.dongman.DongmanVideoItem

private class DongmanHubVideoClickFirst(
    private val onVideoClick: (DongmanVideoItem) -> Unit,
    private val item: DongmanVideoItem,
) : () -> Unit {

    override fun invoke() {
        onVideoClick(item)
    }
}
