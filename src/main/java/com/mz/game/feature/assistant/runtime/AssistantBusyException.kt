/*
 * IllegalStateException subtype carrying only a message, so it can be caught separately.
 */
package com.mz.game.feature.assistant.runtime

class AssistantBusyException(
    message: String
) : IllegalStateException(message)
