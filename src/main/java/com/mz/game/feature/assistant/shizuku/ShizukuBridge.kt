/*
 * Wraps the Shizuku library for the assistant. It checks whether the manager package is installed,
 * whether its binder answers and whether this app holds its permission. It also forwards listener
 * registration and permission requests. It obtains the manager's installer APK from a cached file,
 * a bundled asset or a download over the shared OkHttp client, and passes it to
 * InstallPermissionHelper. exec always runs commands through Shizuku on the IO dispatcher, while
 * execOrLocal leaves the choice to AssistantShell.exec.
 */
package com.mz.game.feature.assistant.shizuku

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import com.mz.game.data.remote.RetrofitClient
import com.mz.game.packguard.InstallPermissionHelper
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import rikka.shizuku.Shizuku

object ShizukuBridge {

    const val PACKAGE = "moe.shizuku.privileged.api"
    const val VERSION = "13.6.0"
    const val OFFICIAL_APK_URL =
        "https://github.com/RikkaApps/Shizuku/releases/download/v$VERSION/shizuku-v$VERSION.r1086.2650830c-release.apk"
    const val ASSET_APK = "shizuku.apk"

    /**
     * getPackageInfo throws when the package is absent, and runCatching turns that into false.
     */
    fun isInstalled(context: Context): Boolean =
        runCatching { context.packageManager.getPackageInfo(PACKAGE, 0) }.isSuccess

    fun isRunning(): Boolean = Shizuku.pingBinder()

    /**
     * The && short-circuit means checkSelfPermission is never called without a live binder.
     */
    fun hasPermission(): Boolean =
        isRunning() && Shizuku.checkSelfPermission() == PackageManager.PERMISSION_GRANTED

    fun isReady(): Boolean = hasPermission()

    fun requestPermission(requestCode: Int = 9101) {
        // Returns without a request when there is no binder or permission is already granted.
        // Listeners added via addPermissionListener receive the outcome.
        if (!isRunning() || hasPermission()) return
        Shizuku.requestPermission(requestCode)
    }

    fun openManager(context: Context) {
        // When there is no launch intent, the safe-call chain does nothing. NEW_TASK is added
        // because context may not be an Activity.
        context.packageManager.getLaunchIntentForPackage(PACKAGE)
            ?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            ?.let(context::startActivity)
    }

    fun addBinderListener(listener: Shizuku.OnBinderReceivedListener) {
        // The sticky variant also calls the listener at once if a binder has already been
        // received.
        Shizuku.addBinderReceivedListenerSticky(listener)
    }

    fun removeBinderListener(listener: Shizuku.OnBinderReceivedListener) {
        Shizuku.removeBinderReceivedListener(listener)
    }

    fun addPermissionListener(listener: Shizuku.OnRequestPermissionResultListener) {
        Shizuku.addRequestPermissionResultListener(listener)
    }

    fun removePermissionListener(listener: Shizuku.OnRequestPermissionResultListener) {
        Shizuku.removeRequestPermissionResultListener(listener)
    }

    /**
     * Runs on IO because materializeApk may do disk and network work; failures from either step
     * come back as a failed Result instead of being thrown.
     */
    suspend fun installBundled(context: Context): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            val apk = materializeApk(context)
            InstallPermissionHelper.installApk(context, apk).getOrThrow()
        }
    }

    // Returns a cached copy if present, otherwise copies the bundled asset, otherwise downloads the official release.
    internal fun materializeApk(context: Context): File {
        val cacheDir = File(context.cacheDir, "installers").apply { mkdirs() }
        val out = File(cacheDir, "shizuku-$VERSION.apk")
        // Files of 1,000,000 bytes or less are treated as incomplete, so a truncated 400 KB
        // download is not reused but overwritten.
        if (out.exists() && out.length() > 1_000_000) return out

        val fromAssets = runCatching {
            context.assets.open(ASSET_APK).use { input ->
                out.outputStream().use { output -> input.copyTo(output) }
            }
            out
        }.getOrNull()
        // If the asset is missing, open throws, fromAssets is null and control falls through to
        // the download, which writes to the same file.
        if (fromAssets != null && fromAssets.length() > 1_000_000) return fromAssets

        val request = Request.Builder()
            .url(OFFICIAL_APK_URL)
            .header("User-Agent", "DemoAssistant/1.0")
            .build()
        // execute() blocks the calling thread; use closes the response on every path.
        RetrofitClient.sharedOkHttpClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                error("下载 Shizuku 失败 HTTP ${response.code}")
            }
            val body = response.body!!
            body.byteStream().use { input ->
                out.outputStream().use { output -> input.copyTo(output) }
            }
        }
        // The same size threshold guards the downloaded file, so a short body fails the call
        // instead of being returned.
        if (out.length() <= 1_000_000) error("Shizuku 安装包不完整")
        return out
    }

    fun hasBundledApk(context: Context): Boolean {
        // Same path and threshold that materializeApk uses for its cached copy.
        val cached = File(context.cacheDir, "installers/shizuku-$VERSION.apk")
        if (cached.exists() && cached.length() > 1_000_000) return true
        return runCatching {
            // An asset that opens with available() above zero counts as bundled; an open failure
            // yields false.
            context.assets.open(ASSET_APK).use { it.available() > 0 }
        }.getOrDefault(false)
    }

    suspend fun exec(command: String, cwd: File? = null): String =
        withContext(Dispatchers.IO) { AssistantShell.execViaShizuku(command, cwd) }

    suspend fun execOrLocal(context: Context, command: String, cwd: File?): String =
        AssistantShell.exec(context, command, cwd)
}
