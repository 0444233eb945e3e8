/*
 * Resumes a download task behind a storage-permission check, handing the context, both permission
 * launchers and the resume call to ensureStoragePermission.
 */
package com.mz.game.feature.download

import android.content.Context
import android.content.Intent

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult

import com.mz.game.data.local.entity.DownloadTaskEntity
import com.mz.game.download.AppDownloadManager

internal class ResumeTaskWithPermission(
    private val task: DownloadTaskEntity,
    private val context: Context,
    private val manageStorageLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
) : Function0<Unit> {
    override fun invoke() {
        // The resume is wrapped in a lambda instead of being called here, so it happens only when
        // and if ensureStoragePermission invokes that lambda.
        ensureStoragePermission(
            context,
            manageStorageLauncher,
            permissionLauncher,
            { AppDownloadManager.resume(task.id) },
        )
    }
}
