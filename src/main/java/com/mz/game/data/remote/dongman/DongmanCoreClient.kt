/*
 * Keeps an older entry point that forwards to DongmanConfig, DongmanHostResolver and
 * DongmanApiClient. envSnapshot collects package version details, the device id and the supported
 * ABIs. ensureReady optionally applies a tcp setting through the resolver, then readies the API
 * client. forceReinit forces host resolution and returns a status string, and prettyOrRaw formats
 * JSON for display.
 */
package com.mz.game.data.remote.dongman

import android.content.Context
import android.content.pm.PackageInfo
import android.os.Build
import com.google.gson.GsonBuilder
import com.google.gson.JsonParser

/**
 * 兼容旧名称转发。
 */
@Deprecated("使用 DongmanSigner / DongmanConfig / DongmanHostResolver", ReplaceWith("DongmanConfig"))
object DongmanCoreClient {

    const val APP_ID = DongmanConfig.APP_ID
    /**
     * This is the fixed default, not the runtime DongmanConfig.API_HOST.
     */
    const val API_HOST = DongmanConfig.DEFAULT_API_HOST
    /**
     * Empty, so ensureReady with its default argument skips the resolver step.
     */
    const val DEFAULT_TCP = ""

    data class EnvSnapshot(
        val packageName: String,
        val versionName: String,
        val versionCode: Long,
        val signatureMd5: String,
        val signatureSha1: String,
        val deviceId: String,
        val abi: String,
    )

    fun envSnapshot(context: Context): EnvSnapshot {
        val pm = context.packageManager
        val pi: PackageInfo = pm.getPackageInfo(context.packageName, 0)
        val versionName = pi.versionName.orEmpty()
        /**
         * longVersionCode exists from API 28 (P); older devices widen the int versionCode.
         */
        val versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            @Suppress("DEPRECATION")
            pi.longVersionCode
        } else {
            @Suppress("DEPRECATION")
            pi.versionCode.toLong()
        }
        /**
         * Both signature fields are always empty. deviceId may create and persist a new id as a
         * side effect.
         */
        return EnvSnapshot(
            packageName = context.packageName,
            versionName = versionName,
            versionCode = versionCode,
            signatureMd5 = "",
            signatureSha1 = "",
            deviceId = DongmanConfig.deviceId(context),
            abi = Build.SUPPORTED_ABIS.joinToString(),
        )
    }

    /** Loader 同款 tcp+host 配置；无需 libcore */
    suspend fun ensureReady(context: Context, tcp: String = "") {
        // A blank tcp falls back to DEFAULT_TCP, which is empty, so applyLoaderLikeConfig runs
        // only when the caller passes a non-blank value.
        val t = tcp.ifBlank { DEFAULT_TCP }
        if (t.isNotBlank()) {
            DongmanHostResolver.applyLoaderLikeConfig(context, DongmanConfig.API_HOST, t, "legacy_tcp")
        }
        DongmanApiClient.ensureReady(context)
    }

    suspend fun forceReinit(context: Context, tcp: String = ""): String {
        DongmanConfig.deviceId(context)
        // force = true makes the resolver re-resolve, and the host it returns is embedded in the
        // status text.
        val host = DongmanHostResolver.ensureApiHost(context, force = true)
        val dev = DongmanConfig.deviceId(context)
        return "OK offline (no libcore) deviceId=$dev host=$host"
    }

    fun prettyOrRaw(body: String): String =
        try {
            // Valid JSON such as {"a":1} comes back indented. Any parse or serialization failure
            // returns the body unchanged.
            GsonBuilder().setPrettyPrinting().create().toJson(JsonParser.parseString(body))
        } catch (_: Throwable) {
            body
        }
}
