package com.mz.game.download

import kotlinx.coroutines.CompletableDeferred

/**
 * Suspends until the signal completes; rethrows if it was completed exceptionally.
 */
private suspend fun awaitCancelSignal(signal: CompletableDeferred<Boolean>) = signal.await()
