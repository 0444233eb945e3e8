/*
 * Checks and requests the per-app "install unknown apps" permission, copies APKs into an
 * app-specific folder and hands an APK to the system installer through a FileProvider URI.
 * installApk is the entry point: it validates the file, calls ensureInstallPermission, which opens
 * the settings screen and fails when the permission is missing, then tries ACTION_VIEW and falls
 * back to ACTION_INSTALL_PACKAGE. Outcomes are returned as Result values, but
 * exportInstallableCopy and FileProvider lookup errors can still throw to the caller.
 */
package com.mz.game.packguard

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log
import androidx.core.content.FileProvider
import com.mz.game.domain.model.SoftwarePlatform
import java.io.File

/**
 * 统一附加 URI 权限，并依次尝试 ACTION_VIEW 与 ACTION_INSTALL_PACKAGE 拉起系统安装器。
 */
object InstallPermissionHelper {

    private const val TAG = "InstallPermissionHelper"

    /** 常见系统安装器包名，用于显式授予 URI 读权限。 */
    private val KNOWN_INSTALLER_PACKAGES =
        listOf(
            "com.android.packageinstaller",
            "com.google.android.packageinstaller",
            "com.android.permissioncontroller",
            "com.miui.packageinstaller",
            "com.miui.securitycenter",
            "com.samsung.android.packageinstaller",
            "com.huawei.android.packageinstaller",
            "com.huawei.appmarket",
            "com.coloros.packageinstaller",
            "com.oppo.packageinstaller",
            "com.vivo.packageinstaller",
            "com.hihonor.android.packageinstaller",
        )

    fun hasInstallPermission(context: Context): Boolean {
        // Before API 26 unknown-source installs were a global setting with no per-app check, so
        // the permission is treated as granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return true
        return context.packageManager.canRequestPackageInstalls()
    }

    fun openInstallPermissionSettings(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val intent =
            Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).apply {
                // The package: URI opens the toggle for this app directly instead of the full list
                // of apps.
                data = Uri.parse("package:${context.packageName}")
                // NEW_TASK lets this start from a non-Activity context such as the Application.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
        context.startActivity(intent)
    }

    /**
     * Fails right after opening settings, so the user has to return and call again once the toggle
     * is on.
     */
    fun ensureInstallPermission(context: Context): Result<Unit> {
        if (hasInstallPermission(context)) return Result.success(Unit)
        openInstallPermissionSettings(context)
        return Result.failure(
            IllegalStateException("请先开启「允许安装未知应用」，开启后返回重新点击安装"),
        )
    }

    /** 将 APK 复制到应用专属目录（优先外置存储，否则使用内部 files 目录）。 */
    fun exportInstallableCopy(context: Context, source: File): File {
        // getExternalFilesDir returns null when external storage is unavailable, which selects the
        // internal files directory; the result of mkdirs is not checked.
        val dir =
            (context.getExternalFilesDir(null)?.let { File(it, "packguard") }
                ?: File(context.filesDir, "packguard")).also { it.mkdirs() }
        val destination = File(dir, source.name)
        // overwrite = true replaces an earlier copy with the same name; an I/O error is thrown
        // rather than wrapped in a Result.
        source.copyTo(destination, true)
        return destination
    }

    fun installApk(context: Context, file: File): Result<Unit> {
        // A missing file also reports length 0, so this single check rejects both missing and
        // empty files.
        if (!file.exists() || file.length() <= 0) {
            return Result.failure(IllegalStateException("安装包不存在或为空"))
        }
        val name = file.name
        if (!SoftwarePlatform.isApkFileName(name)) {
            return Result.failure(IllegalStateException("当前文件不是 APK 安装包"))
        }
        // The return inside onFailure leaves installApk with the permission error.
        ensureInstallPermission(context).onFailure { return Result.failure(it) }

        return installViaViewIntent(context, file)
    }

    private fun installViaViewIntent(context: Context, file: File): Result<Unit> {
        // The authority must match a FileProvider declared with this suffix; getUriForFile throws
        // if the file is outside its configured paths, and that exception is not caught here.
        val authority = "${context.packageName}.fileprovider"
        val uri = FileProvider.getUriForFile(context, authority, file)

        // The grants are made once, before either intent is launched, so they apply to whichever
        // intent resolves.
        grantUriToInstallers(context, uri)

        val view =
            Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/vnd.android.package-archive")
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                // Putting the URI in clipData as well as data lets the read-grant flag reach the
                // receiver through the clip too.
                clipData = ClipData.newRawUri("", uri)
            }

        // The return in onSuccess ends the method; a launch exception is only logged, and control
        // falls through to the second intent.
        runCatching { context.startActivity(view) }
            .onSuccess { return Result.success(Unit) }
            .onFailure { Log.w(TAG, "ACTION_VIEW install failed: ${it.message}") }

        val packageInstall =
            Intent(Intent.ACTION_INSTALL_PACKAGE).apply {
                data = uri
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                clipData = ClipData.newRawUri("", uri)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true)
                }
            }

        runCatching { context.startActivity(packageInstall) }
            .onSuccess { return Result.success(Unit) }
            .onFailure { Log.w(TAG, "ACTION_INSTALL_PACKAGE failed: ${it.message}") }

        // Reached only when both startActivity calls threw.
        return Result.failure(IllegalStateException("无法拉起系统安装程序，请检查是否已允许安装未知应用"))
    }

    /** 为已知安装器包显式授予 URI 读权限，单个失败时忽略。 */
    private fun grantUriToInstallers(context: Context, uri: Uri) {
        // Each package is tried separately, so a package that is absent or refuses the grant does
        // not stop the rest; the grants are not revoked here.
        for (pkg in KNOWN_INSTALLER_PACKAGES) {
            runCatching {
                context.grantUriPermission(pkg, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
        }
    }
}
