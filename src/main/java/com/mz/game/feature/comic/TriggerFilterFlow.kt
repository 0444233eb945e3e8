/*
 * Wraps a Boolean flow so that its collectors receive only true values, each one filtered through
 * a TriggerFilterCollector.
 */
package com.mz.game.feature.comic

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class TriggerFilterFlow(
    private val source: Flow<Boolean>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(TriggerFilterCollector(collector))
    }
}
