/*
 * A shared singleton click callback for places that need a click handler but do nothing.
 */
package com.mz.game.feature.search

/**
 * 不做任何事的点击回调。
 */
internal object NoOpAction : () -> Unit {

    override fun invoke() {}
}
