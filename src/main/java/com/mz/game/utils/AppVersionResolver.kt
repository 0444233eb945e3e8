/*
 * Reports the app version as the higher of a fixed label and the package manager's versionName,
 * and falls back to the fixed label when the manifest read fails.
 */
package com.mz.game.utils

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

object AppVersionResolver {
    fun currentVersion(context: Context): String {
        val buildConfigVersion = "4.00".trim()
        val manifestVersion = readManifestVersion(context)
        return AppVersionLabels.max(buildConfigVersion, manifestVersion)
    }

    private fun readManifestVersion(context: Context): String = runCatching {
        // Android 13 and newer take the PackageInfoFlags overload, and older releases use the
        // int-flag call.
        val packageInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.packageManager.getPackageInfo(
                context.packageName,
                PackageManager.PackageInfoFlags.of(0),
            )
        } else {
            @Suppress("DEPRECATION")
            context.packageManager.getPackageInfo(context.packageName, 0)
        }
        packageInfo.versionName?.trim().orEmpty()
    }.getOrDefault("")
}
