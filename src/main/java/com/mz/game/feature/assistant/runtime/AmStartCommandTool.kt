package com.mz.game.feature.assistant.runtime

import com.mz.game.feature.assistant.apps.AmStart

private class AmStartCommandTool(
    private val host: AgentToolHost,
    private val command: String,
) {
    suspend operator fun invoke(): String {
        return runCatching { AmStart.run(host.context, command) }
            .getOrElse { it.message ?: "am start 失败" }
    }
}
