/*
 * Enumerates the assistant destinations: chat, characters, market, draft market and history.
 */
package com.mz.game.feature.assistant

enum class AssistantLanding {
    Chat,
    Characters,
    Market,
    DraftMarket,
    History,
}
