/*
 * Wraps a Boolean flow so its collectors receive only true values. Each collect starts a new
 * upstream collection with a filtering collector.
 */
package com.mz.game.feature.comic.aggregation

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class FilterFlow(private val upstream: Flow<Boolean>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(object : FlowCollector<Boolean> {
            override suspend fun emit(value: Boolean) {
                if (value) collector.emit(value)
            }
        })
    }
}
