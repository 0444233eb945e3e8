/*
 * Moves a verified download from its per-task staging directory to its final path. The staged file
 * is checked, copied to a ".publishing" sibling of the target, synced and checked again, and only
 * then renamed onto the target. This way a partial copy never sits under the final name. The
 * cleanup method removes a task's staging directory and any leftover ".publishing" file.
 */
package com.mz.game.download

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

object DownloadPublisher {
    fun stagingFile(contextDir: File, taskId: String, fileName: String): File =
        File(File(contextDir, taskId), DownloadPaths.sanitizeFileName(fileName))

    fun publish(
        stagedFile: File,
        targetFile: File,
        expectedSize: Long,
        expectedHash: String?,
    ): Result<File> {
        return runCatching {
            DownloadIntegrity.verifyFile(stagedFile, expectedSize, expectedHash).getOrThrow()
            targetFile.parentFile?.mkdirs()
            val pending = File(targetFile.parentFile, "${targetFile.name}.publishing")
            if (pending.exists() && !pending.delete()) {
                error("无法清理旧的发布临时文件")
            }
            // Once copying starts, a failure must not leave the temporary file behind.
            try {
                FileInputStream(stagedFile).use { input ->
                    FileOutputStream(pending).use { output ->
                        input.copyTo(output, bufferSize = 1024 * 1024)
                        // Forces the copied bytes onto disk before the file is verified again and
                        // renamed.
                        output.fd.sync()
                    }
                }
                DownloadIntegrity.verifyFile(pending, expectedSize, expectedHash).getOrThrow()
                // File.renameTo may not overwrite an existing file, so the old target is deleted
                // first. Between this delete and the rename, nothing exists at the target path.
                if (targetFile.exists() && !targetFile.delete()) {
                    error("无法替换旧下载文件")
                }
                if (!pending.renameTo(targetFile)) {
                    error("无法将下载文件发布到公有目录")
                }
                stagedFile.delete()
                // The task directory is removed only when nothing else is left in it.
                stagedFile.parentFile?.let { parent ->
                    if (parent.list().isNullOrEmpty()) parent.delete()
                }
                targetFile
            } catch (e: Throwable) {
                pending.delete()
                throw e
            }
        }
    }

    fun cleanup(contextDir: File, taskId: String, targetFile: File) {
        File(contextDir, taskId).deleteRecursively()
        File(targetFile.parentFile, "${targetFile.name}.publishing").delete()
    }
}
