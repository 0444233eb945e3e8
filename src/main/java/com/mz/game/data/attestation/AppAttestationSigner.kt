/*
 * Supplies the pieces of request signing: seconds-based timestamps, dash-free UUID nonces, a path
 * normalizer, a SHA-256 hex helper, and computeAuth, which passes every field and the secret
 * straight to MzGuard's native routine.
 */
package com.mz.game.data.attestation

import com.mz.game.data.nativeguard.MzGuard
import java.security.MessageDigest
import java.util.UUID

/**
 * 请求签名所需的时间戳、随机数、路径与摘要工具；签名本身由原生层计算。
 */
object AppAttestationSigner {

    /** 当前 Unix 时间戳（秒）。 */
    fun createTimestampSeconds(): String = (System.currentTimeMillis() / 1000L).toString()

    /** 去掉连字符的随机 UUID。 */
    fun createNonce(): String = UUID.randomUUID().toString().replace("-", "")

    /**
     * 取 `?` 之前的路径部分，并保证以 `/` 开头；空输入返回 "/"。
     */
    fun extractEncodedPath(urlPath: String): String {
        val trimmed = urlPath.trim()
        if (trimmed.isEmpty()) return "/"
        // Example: " api/v1/list?page=2 " trims, loses the query to give "api/v1/list", then
        // becomes "/api/v1/list"; "?x=1" leaves an empty path, which becomes "/".
        val qIndex = trimmed.indexOf('?')
        val path = if (qIndex >= 0) trimmed.substring(0, qIndex) else trimmed
        return if (path.startsWith("/")) path else "/$path"
    }

    /**
     * 交由原生层根据请求信息与 [signSecret] 计算认证签名。
     */
    fun computeAuth(
        method: String,
        encodedPath: String,
        ts: String,
        nonce: String,
        pkg: String,
        sigUpper: String,
        ver: String,
        signSecret: String
    ): String {
        return MzGuard.mzAttestationAuth(
            method,
            encodedPath,
            ts,
            nonce,
            pkg,
            sigUpper,
            ver,
            signSecret
        )
    }

    /** [bytes] 的 SHA-256 摘要，输出 64 位大写十六进制串。 */
    fun sha256HexUpper(bytes: ByteArray): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
        val sb = StringBuilder(digest.size * 2)
        // %02X prints each signed byte as two uppercase digits (-1 gives "FF"), so 32 digest bytes
        // give 64 characters.
        for (b in digest) sb.append(String.format("%02X", b))
        return sb.toString()
    }
}
