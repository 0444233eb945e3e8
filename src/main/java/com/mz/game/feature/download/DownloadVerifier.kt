/*
 * Checks a downloaded file against the size and hash stored on its task by passing them to
 * DownloadIntegrity.verifyFile and returning that Result.
 */
package com.mz.game.feature.download

import com.mz.game.data.local.entity.DownloadTaskEntity
import com.mz.game.download.DownloadIntegrity
import java.io.File
import kotlinx.coroutines.CoroutineScope

internal class DownloadVerifier(
    private val file: File,
    private val task: DownloadTaskEntity,
) {
    suspend operator fun invoke(scope: CoroutineScope): Result<Unit> =
            DownloadIntegrity.verifyFile(file, task.fileSize, task.fileHash)
}
