/*
 * Wraps a Boolean collector and passes on only true values, dropping every false emission.
 */
package com.mz.game.feature.comic.aggregation

import kotlinx.coroutines.flow.FlowCollector

private class FilterCollector(
    private val collector: FlowCollector<Boolean>
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (value) {
            collector.emit(value)
        }
    }
}
