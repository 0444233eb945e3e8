package com.mz.game.feature.download

import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import com.mz.game.download.DownloadPaths

// Android 11+ needs the "all files access" settings screen; older versions use runtime permissions.
internal fun openStoragePermissionRequest(
    manageStorageLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    context: Context,
    permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
) {
    // Build.VERSION_CODES.R is API 30.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        manageStorageLauncher.launch(DownloadPaths.buildManageStorageIntent(context))
        return
    }
    permissionLauncher.launch(
        arrayOf(
            "android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.WRITE_EXTERNAL_STORAGE"
        )
    )
}

// When permission is missing, onGranted is not called; resuming after the grant is left to the
// launchers' result callbacks of the caller (or the user taps again).
internal fun ensureStoragePermission(
    context: Context,
    manageStorageLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    onGranted: () -> Unit,
) {
    if (DownloadPaths.hasLegacyWritePermission(context)) {
        onGranted()
        return
    }
    openStoragePermissionRequest(manageStorageLauncher, context, permissionLauncher)
}

// Detects error messages that mention "permission" or "storage".
internal fun isStoragePermissionError(message: String): Boolean =
    message.contains("权限") || message.contains("存储")
