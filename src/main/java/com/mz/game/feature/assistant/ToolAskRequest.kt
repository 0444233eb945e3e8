package com.mz.game.feature.assistant

/** 工具询问请求。 */
data class ToolAskRequest(val name: String, val arguments: String, val onResult: (Boolean) -> Unit)
