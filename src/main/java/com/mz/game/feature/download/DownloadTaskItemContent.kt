/*
 * Builds the callbacks for one row of a lazy download list and hands them, with the row's task, to
 * DownloadTaskCard. Each callback is remembered and keyed on the task and the objects it captures,
 * so it is rebuilt only when one of those keys changes. The retry callback starts a coroutine in
 * the given scope.
 */
package com.mz.game.feature.download

import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.mz.game.data.local.entity.DownloadTaskEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun DownloadTaskItemContent(
    items: List<DownloadTaskEntity>,
    index: Int,
    itemScope: LazyItemScope,
    context: Context,
    manageStorageLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    coroutineScope: CoroutineScope,
    verifyingTaskDelegate: MutableState<DownloadTaskEntity?>,
    mismatchTaskDelegate: MutableState<DownloadTaskEntity?>) {
    // index must lie within items, or this lookup throws.
    val entity = items[index]
    val onOpenStorageSettings = remember(context, manageStorageLauncher, permissionLauncher, entity) {
        ResumeTaskWithPermission(entity, context, manageStorageLauncher, permissionLauncher)
    }
    val onPauseTask = remember(context, manageStorageLauncher, permissionLauncher, entity) {
        PauseTaskWithPermission(entity, context, manageStorageLauncher, permissionLauncher)
    }
    // RetryDownloadTask yields a function of the scope, which is called with the launched
    // coroutine's own scope.
    val onRetryTask: () -> Unit = remember(coroutineScope, entity, context) {
        { coroutineScope.launch { RetryDownloadTask(entity, context)(this) } }
    }
    // The verifying actions share the verification and mismatch state of the screen.
    val onRetryChecksumTask = remember(coroutineScope, context, entity) {
        VerifyThenUseForce(entity, coroutineScope, verifyingTaskDelegate, context, mismatchTaskDelegate)
    }
    // Install uses VerifyThenUseNoForce and the checksum retry uses VerifyThenUseForce, each with
    // the same arguments.
    val onInstallTask = remember(coroutineScope, context, entity) {
        VerifyThenUseNoForce(entity, coroutineScope, verifyingTaskDelegate, context, mismatchTaskDelegate)
    }
    DownloadTaskCard(entity, onOpenStorageSettings, onPauseTask, onRetryTask, onRetryChecksumTask, onInstallTask)
}
