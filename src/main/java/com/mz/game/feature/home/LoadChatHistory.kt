/*
 * Starts both repository calls as child coroutines of the receiver scope, so they run at the same
 * time.
 */
package com.mz.game.feature.home

import com.mz.game.data.remote.dto.AiCharacterDto
import com.mz.game.data.remote.dto.AiConversationSummaryDto
import com.mz.game.data.repository.AiRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

// Loads conversations and characters in parallel and pairs their results.
internal suspend fun CoroutineScope.loadChatHistory(
    repository: AiRepository
): Pair<Result<List<AiConversationSummaryDto>>, Result<List<AiCharacterDto>>> {
    val conversationsDeferred = async { repository.listConversations() }
    val charactersDeferred = async { repository.listCharacters() }
    // Conversations are awaited first while the characters call keeps running, and each list keeps
    // its own Result, so a failure on one side leaves the other intact.
    return conversationsDeferred.await() to charactersDeferred.await()
}
