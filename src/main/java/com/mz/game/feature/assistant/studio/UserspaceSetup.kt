package com.mz.game.feature.assistant.studio

import androidx.compose.runtime.MutableState
import com.mz.game.feature.assistant.linux.UbuntuUserspace
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Install runs on the IO dispatcher, and any Throwable it throws, except cancellation, is caught.
 */
internal suspend fun setupUserspace(linux: UbuntuUserspace, log: MutableState<String>) {
    try {
        withContext(Dispatchers.IO) { installWorkspace(linux, log) }
    } catch (error: Throwable) {
        if (error is CancellationException) throw error
        log.value = error.message.orEmpty()
        return
    }
    // Runs only when install succeeded, so a failure reason stays in the log.
    log.value = linux.status()
}
