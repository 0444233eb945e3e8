/*
 * Copies an APK bundled in assets into app-private storage and passes the file to
 * InstallPermissionHelper for installation. The blocking and suspend install paths run the same
 * copy and differ only in whether it runs on Dispatchers.IO. The object also checks whether the
 * package named by IslandTutorialCopy.ISLAND_PACKAGE is installed, launches it, and opens a store
 * page for LUGU_PACKAGE. The install and launch calls return Result values, while the two query
 * helpers turn any failure into false.
 */
package com.mz.game.feature.other

import android.content.Context
import android.net.Uri
import com.mz.game.packguard.InstallPermissionHelper
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 从 APK 内置 assets 安装或打开 Island，并跳转应用商店获取 Lugu App。 */
object IslandApkInstaller {

    const val ASSET_PATH = "installers/com.oasisfeng.island.IslandApplication.apk"
    private const val EXPORT_NAME = "com.oasisfeng.island.IslandApplication.apk"

    /**
     * Opening the asset throws when the entry is absent, so runCatching maps a missing APK to
     * false; use closes the stream without reading it.
     */
    fun hasBundledApk(context: Context): Boolean =
        runCatching { context.assets.open(ASSET_PATH).use { true } }.getOrDefault(false)

    /**
     * getPackageInfo throws NameNotFoundException when the package is not installed for this user,
     * which becomes false here.
     */
    fun isIslandInstalled(context: Context): Boolean =
        runCatching {
            context.packageManager.getPackageInfo(IslandTutorialCopy.ISLAND_PACKAGE, 0)
            true
        }.getOrDefault(false)

    /**
     * FileOutputStream truncates any earlier copy at the same path, so each call rewrites the file
     * from the current asset.
     */
    suspend fun exportBundledApk(context: Context): File = withContext(Dispatchers.IO) {
        // App-private storage: no other app can rewrite the package before the installer reads it.
        val dir = File(context.filesDir, "installers")
        // The mkdirs result is ignored because it is also false when the directory already exists;
        // a real failure surfaces when the output stream opens.
        dir.mkdirs()
        val outFile = File(dir, EXPORT_NAME)
        context.assets.open(ASSET_PATH).use { input ->
            FileOutputStream(outFile).use { output ->
                input.copyTo(output)
            }
        }
        outFile
    }

    /**
     * Copies the asset on the calling thread, so a caller on the main thread should use
     * installBundledApkAsync instead.
     */
    fun installBundledApk(context: Context): Result<Unit> {
        return try {
            val apk = exportBundledApkBlocking(context)
            // getOrThrow rethrows the helper's failure, so copy errors and install errors leave
            // through the same catch.
            InstallPermissionHelper.installApk(context, apk).getOrThrow()
            Result.success(Unit)
        } catch (t: Throwable) {
            Result.failure(t)
        }
    }

    suspend fun installBundledApkAsync(context: Context): Result<Unit> {
        return try {
            val apk = exportBundledApk(context)
            InstallPermissionHelper.installApk(context, apk).getOrThrow()
            Result.success(Unit)
        } catch (t: Throwable) {
            Result.failure(t)
        }
    }

    private fun exportBundledApkBlocking(context: Context): File {
        // App-private storage: no other app can rewrite the package before the installer reads it.
        val dir = File(context.filesDir, "installers")
        dir.mkdirs()
        val outFile = File(dir, EXPORT_NAME)
        context.assets.open(ASSET_PATH).use { input ->
            FileOutputStream(outFile).use { output ->
                input.copyTo(output)
            }
        }
        return outFile
    }

    fun openIslandApp(context: Context): Result<Unit> {
        val launch = context.packageManager
            .getLaunchIntentForPackage(IslandTutorialCopy.ISLAND_PACKAGE)
            ?: return Result.failure(IllegalStateException("未检测到炼妖壶，请先安装"))
        // FLAG_ACTIVITY_NEW_TASK lets a non-Activity context, such as the application context,
        // start the launch activity.
        launch.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(launch)
        return Result.success(Unit)
    }

    fun openAppStoreForLugu(context: Context): Result<Unit> {
        val marketUri = Uri.parse("market://details?id=${IslandTutorialCopy.LUGU_PACKAGE}")
        val webUri = Uri.parse("https://play.google.com/store/apps/details?id=${IslandTutorialCopy.LUGU_PACKAGE}")
        val marketIntent = android.content.Intent(android.content.Intent.ACTION_VIEW, marketUri)
            .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
        // resolveActivity returns null when no installed app handles market: links, so the browser
        // URL is tried next.
        if (marketIntent.resolveActivity(context.packageManager) != null) {
            context.startActivity(marketIntent)
            return Result.success(Unit)
        }
        val webIntent = android.content.Intent(android.content.Intent.ACTION_VIEW, webUri)
            .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
        if (webIntent.resolveActivity(context.packageManager) != null) {
            context.startActivity(webIntent)
            return Result.success(Unit)
        }
        // Reached only when neither the market link nor the web link resolves to an activity.
        return Result.failure(IllegalStateException("无法打开应用商店，请手动搜索「麓谷社区」"))
    }
}
