package com.mz.game.feature.assistant.runtime

import com.mz.game.feature.assistant.apps.AmStart
import com.mz.game.feature.assistant.apps.InstalledApps

private class OpenAppTool(
    private val wanted: String,
    private val host: AgentToolHost,
) {
    suspend operator fun invoke(): String {
        return runCatching {
            when {
                wanted.contains('/') -> AmStart.run(host.context, "am start -n $wanted")
                else -> {
                    val app = InstalledApps.find(host.context, wanted)
                        ?: return "本机没找到「$wanted」。先 list_installed_apps。"
                    InstalledApps.launch(host.context, app)
                }
            }
        }.getOrElse { "打开失败: ${it.message}" }
    }
}
