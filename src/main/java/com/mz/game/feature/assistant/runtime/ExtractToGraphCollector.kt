/*
 * Accumulates only the Text chunks of an LlmDelta stream into the caller-owned StringBuilder and
 * silently drops every other delta kind.
 */
package com.mz.game.feature.assistant.runtime

import kotlinx.coroutines.flow.FlowCollector

/**
 * extractToGraph 用的 collector：只累加 Text，丟掉其它 delta。
 */
internal class ExtractToGraphCollector(
    private val text: StringBuilder,
) : FlowCollector<LlmDelta> {
    override suspend fun emit(value: LlmDelta) {
        when (value) {
            is LlmDelta.Text -> text.append(value.text)
            else -> Unit
        }
    }
}
