/*
 * Forwards an emitted value to the wrapped collector only when it is true; false values are
 * dropped.
 */
package com.mz.game.feature.comic

import kotlinx.coroutines.flow.FlowCollector

internal class ComicLocalTriggerFlowCollector(
    private val collector: FlowCollector<Boolean>,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (value) collector.emit(value)
    }
}
