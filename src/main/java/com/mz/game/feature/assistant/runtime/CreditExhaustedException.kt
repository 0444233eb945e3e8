/*
 * IllegalStateException that also carries a Double balance alongside its message for callers.
 */
package com.mz.game.feature.assistant.runtime

class CreditExhaustedException(
    message: String,
    val balance: Double
) : IllegalStateException(message)
