/*
 * Keeps the server-provided signing config in a volatile field backed by private SharedPreferences
 * and turns it into per-request auth headers. init must run first: until it stores the context,
 * storage, package-name and certificate lookups all fall back to empty or default values. apply
 * replaces the in-memory config and writes or wipes the stored copy. buildHeaders combines that
 * config with the APK certificate digest, a fresh timestamp and nonce, and the native auth value
 * from AppAttestationSigner.
 */
package com.mz.game.data.attestation

import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Build
import com.mz.game.data.remote.dto.AppAttestationStatus
import java.io.ByteArrayInputStream
import java.security.cert.CertificateFactory

/**
 * 保存服务端下发的应用认证配置（持久化到 SharedPreferences），并据此生成请求签名头。
 */
object AppAttestationHolder {

    private const val PREFS_NAME = "mz_app_attestation"
    private const val KEY_ENABLED = "enabled"
    private const val KEY_SECRET = "sign_secret"
    private const val KEY_PKG = "pkg"
    private const val KEY_VER = "ver"

    /**
     * Volatile so that a config written by apply on one thread is seen by buildHeaders on another.
     */
    @Volatile
    private var config: AppAttestationStatus? = null
    /**
     * Null until init; each reader checks it and falls back instead of failing.
     */
    private var appContext: Context? = null

    /** 绑定应用上下文并从本地恢复已保存的配置。 */
    fun init(context: Context) {
        appContext = context.applicationContext
        loadFromStorage()
    }

    /** 更新当前配置并持久化。*/
    fun apply(status: AppAttestationStatus?) {
        config = status
        saveToStorage(status)
    }

    /** 是否已有可用的签名密钥。 */
    fun canSign(): Boolean = !resolveSignSecret().isNullOrBlank()

    /** 当前运行包名，取不到时回退为 "com.mz.game"。 */
    fun resolveRuntimePkg(): String {
        return appContext?.packageName?.trim().orEmpty().ifBlank { "com.mz.game" }
    }

    /**
     * 当前 APK 签名证书的 SHA-256（大写十六进制、无分隔符），取不到时为空串。
     */
    fun resolveRuntimeSig(): String {
        val ctx = appContext ?: return ""
        return readSigningCertSha256(ctx)
    }

    /**
     * 组装请求签名头。没有签名密钥、签名证书不可用或签名计算失败时返回 null。
     *
     * @param method HTTP 方法
     * @param encodedPath 请求的编码路径
     */
    fun buildHeaders(method: String, encodedPath: String): Map<String, String>? {
        val secret = resolveSignSecret()?.trim().orEmpty()
        if (secret.isEmpty()) return null

        // Package resolves in three steps: config pkg, then the context's package name, then
        // "com.mz.game"; a stored empty pkg therefore yields the runtime name.
        val pkg = config?.pkg?.trim().orEmpty().ifBlank {
            appContext?.packageName.orEmpty()
        }.ifBlank { "com.mz.game" }
        // A missing or empty stored version becomes "1".
        val ver = config?.ver?.trim().orEmpty().ifBlank { "1" }
        val sig = resolveRuntimeSig()
        // A real digest is 64 hex characters; the empty string returned on lookup failure fails
        // this check.
        if (sig.length < 32) return null

        val ts = AppAttestationSigner.createTimestampSeconds()
        val nonce = AppAttestationSigner.createNonce()
        // Any exception from the native call becomes null, then an empty string, which makes the
        // method return null.
        val auth = runCatching {
            AppAttestationSigner.computeAuth(method, encodedPath, ts, nonce, pkg, sig, ver, secret)
        }.getOrNull()?.trim().orEmpty()
        if (auth.isEmpty()) return null

        return mapOf(
            "X-App-Pkg" to pkg,
            "X-App-Sig" to sig,
            "X-App-Ver" to ver,
            "X-App-Ts" to ts,
            "X-App-Nonce" to nonce,
            "X-App-Auth" to auth,
            "User-Agent" to "okhttp/4.12.0"
        )
    }

    // ── 内部 ──

    private fun resolveSignSecret(): String? {
        val cfg = config ?: return null
        return cfg.signSecret?.trim()?.takeIf { it.isNotEmpty() }
    }

    private fun loadFromStorage() {
        val ctx = appContext ?: return
        val prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val secret = prefs.getString(KEY_SECRET, null)?.trim().orEmpty()
        // Without a stored secret nothing is restored and config keeps its current value.
        if (secret.isEmpty()) return
        config = AppAttestationStatus(
            enabled = prefs.getBoolean(KEY_ENABLED, false),
            signSecret = secret,
            pkg = prefs.getString(KEY_PKG, null),
            ver = prefs.getString(KEY_VER, null)
        )
    }

    // 没有有效密钥时清空已保存的配置。
    private fun saveToStorage(status: AppAttestationStatus?) {
        val ctx = appContext ?: return
        val prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // A null status or blank secret wipes every key in the file, including enabled, pkg and
        // ver.
        if (status == null || status.signSecret.isNullOrBlank()) {
            prefs.edit().clear().apply()
        } else {
            prefs.edit()
                .putBoolean(KEY_ENABLED, status.enabled)
                .putString(KEY_SECRET, status.signSecret.trim())
                .putString(KEY_PKG, status.pkg?.trim().orEmpty())
                .putString(KEY_VER, status.ver?.trim().orEmpty())
                .apply()
        }
    }

    /** 读取 APK 首个签名证书的 DER 编码并计算 SHA-256，见 [AppAttestationSigner.sha256HexUpper]。*/
    private fun readSigningCertSha256(context: Context): String {
        // Any failure, such as a missing package or an unparsable certificate, yields an empty
        // string.
        return try {
            val pm = context.packageManager
            val pkgName = context.packageName
            // API 28+ asks for signing certificates; older releases use the deprecated signatures
            // field.
            val info = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                pm.getPackageInfo(pkgName, PackageManager.GET_SIGNING_CERTIFICATES)
            } else {
                @Suppress("DEPRECATION")
                pm.getPackageInfo(pkgName, PackageManager.GET_SIGNATURES)
            }

            val signatures: Array<Signature>? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                info.signingInfo?.apkContentsSigners
            } else {
                @Suppress("DEPRECATION")
                info.signatures
            }

            // Only the first signer is hashed; with no signers the result is empty.
            val sgn = signatures?.getOrNull(0) ?: return ""
            val factory = CertificateFactory.getInstance("X.509")
            // The signature bytes are parsed as an X.509 certificate, and cert.encoded
            // re-serializes it to DER, which is the input that gets hashed.
            val cert = factory.generateCertificate(ByteArrayInputStream(sgn.toByteArray()))
            AppAttestationSigner.sha256HexUpper(cert.encoded)
        } catch (e: Exception) {
            ""
        }
    }
}
