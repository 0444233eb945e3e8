/*
 * Collects only text deltas into the given StringBuilder, dropping reasoning, tool calls and every
 * other delta kind.
 */
package com.mz.game.feature.assistant.runtime

import kotlinx.coroutines.flow.FlowCollector

internal class SummarizeCollector(
    private val text: StringBuilder,
) : FlowCollector<LlmDelta> {
    override suspend fun emit(value: LlmDelta) {
        when (value) {
            is LlmDelta.Text -> text.append(value.text)
            else -> Unit
        }
    }
}
