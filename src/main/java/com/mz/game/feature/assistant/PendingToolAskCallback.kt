/*
 * Tool-permission answer callback: it clears the session's pending ask, then resumes the waiting
 * coroutine only if it is still active.
 */
package com.mz.game.feature.assistant

import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

private class PendingToolAskCallback(
    private val session: AssistantChatSession,
    private val cont: CancellableContinuation<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(allow: Boolean) {
        session.pendingToolAsk = null
        if (cont.isActive) cont.resume(allow)
    }
}
