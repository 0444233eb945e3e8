package com.mz.game.feature.assistant.runtime

import com.mz.game.feature.assistant.apps.AmStart

private class ExecuteIntentTool(
    private val host: AgentToolHost,
    private val cmd: String,
) {
    suspend operator fun invoke(): String {
        return runCatching { AmStart.run(host.context, cmd) }
            .getOrElse { "execute_intent 失败: ${it.message}" }
    }
}
