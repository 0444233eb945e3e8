/*
 * Wraps source so that each collect call receives only its true values, through the filtering
 * collector.
 */
package com.mz.game.feature.comic

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ComicLocalTriggerFlow(
    private val source: Flow<Boolean>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(ComicLocalTriggerFlowCollector(collector))
    }
}
