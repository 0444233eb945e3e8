/*
 * Estimates token counts with a per-character heuristic and packs the system, input and output
 * counts into a ContextSnapshot.
 */
package com.mz.game.feature.assistant.onboarding

object ContextWindow {

    fun estimateTokens(text: String): Int {
        if (text.isEmpty()) return 0
        var cjk = 0
        var other = 0
        for (c in text) {
            // Each char with a code above 0x2E80 costs one token, and all other chars are pooled.
            if (c.code > 0x2E80) cjk++ else other++
        }
        // Pooled chars cost one token per four, rounded up, e.g. 5 ASCII letters plus 2 Han chars
        // give 2 + 2 = 4.
        return cjk + ((other + 3) / 4)
    }

    fun snapshot(
        systemPrompt: String,
        inputText: String,
        outputText: String,
        maxWindow: Int = 1_024_000,
    ): ContextSnapshot {
        val systemTokens = estimateTokens(systemPrompt)
        val inputTokens = estimateTokens(inputText)
        val outputTokens = estimateTokens(outputText)
        val current = systemTokens + inputTokens + outputTokens
        return ContextSnapshot(
            currentWindow = current,
            maxWindow = maxWindow,
            inputTokens = systemTokens + inputTokens,
            outputTokens = outputTokens,
        )
    }

    fun remaining(used: Int, limit: Int = 648 * 1024): Int {
        // Clamps the result to 0..limit, so usage beyond the limit gives 0 and a negative used
        // value gives limit.
        return (limit - used).coerceIn(0, limit)
    }
}
