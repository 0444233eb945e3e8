/*
 * Runs the userspace install, writing each reported message to the log state on the main
 * dispatcher; each one replaces the last.
 */
package com.mz.game.feature.assistant.studio

import androidx.compose.runtime.MutableState
import com.mz.game.feature.assistant.linux.UbuntuUserspace
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun installWorkspace(linux: UbuntuUserspace, log: MutableState<String>) {
    linux.install { msg -> withContext(Dispatchers.Main) { log.value = msg } }
}
