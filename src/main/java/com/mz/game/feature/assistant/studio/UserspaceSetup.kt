package com.mz.game.feature.assistant.studio

import androidx.compose.runtime.MutableState
import com.mz.game.feature.assistant.linux.UbuntuUserspace
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Install runs on the IO dispatcher, and any Throwable it throws is caught.
 */
internal suspend fun setupUserspace(linux: UbuntuUserspace, log: MutableState<String>) {
    try {
        withContext(Dispatchers.IO) { installWorkspace(linux, log) }
    } catch (error: Throwable) {
        log.value = error.message.orEmpty()
    }
    // Runs whether install succeeded or threw, so the log always ends with the status.
    log.value = linux.status()
}
