/*
 * Asks the host's permission callback, if one is set, whether the named tool may run with these
 * JSON arguments.
 */
package com.mz.game.feature.assistant.runtime

/**
 * 跑这段前先问用户。
 * 返回 true 代表用户同意 / 没配 permissionAsk；false 代表拒绝。
 */
private class AllowedPermissionCheck(
    private val host: AgentToolHost,
    private val name: String,
    private val argumentsJson: String,
) {
    suspend operator fun invoke(): Boolean {
        // With no callback configured, the tool is allowed.
        val ask = host.permissionAsk ?: return true
        return ask.invoke(name, argumentsJson)
    }
}
