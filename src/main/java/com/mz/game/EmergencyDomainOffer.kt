package com.mz.game

import com.mz.game.ui.component.EmergencyDomainDialogMode
import kotlinx.coroutines.CompletableDeferred

/**
 * Whoever shows this must complete result, or its awaiting coroutine stays suspended.
 */
data class EmergencyDomainOffer(
    val mode: EmergencyDomainDialogMode,
    val reasonLabel: String,
    val result: CompletableDeferred<Boolean>
)
