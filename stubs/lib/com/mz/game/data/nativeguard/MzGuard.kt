// Stand-in for the app's native guard library (libmzguard, JNI), which can't be had here. It offers the
// members the app calls and computes them plainly in Kotlin: HMAC-SHA256 signatures and JSON building.
// No published algorithm of the real library is reproduced; the stand-in server does not check them.
package com.mz.game.data.nativeguard

import android.content.Context
import com.google.gson.JsonObject
import java.security.MessageDigest
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

object MzGuard {
    private const val STAND_IN_KEY = "mz-guard-stand-in"
    private const val JX_BASE = "https://jx.dongman.example/api/jx"

    @Volatile
    var loaded: Boolean = false
        private set

    /** The real library is loaded here; the stand-in has nothing to load. */
    fun ensureLoaded(context: Context) {
        loaded = true
    }

    /** Signature of one request: HMAC-SHA256 with [signSecret] over its parts, lower hex. */
    fun mzAttestationAuth(
        method: String,
        encodedPath: String,
        ts: String,
        nonce: String,
        pkg: String,
        sigUpper: String,
        ver: String,
        signSecret: String
    ): String = hmacHex(signSecret, listOf(method.uppercase(), encodedPath, ts, nonce, pkg, sigUpper, ver).joinToString("\n"))

    /** The play-resolve request for [source]: `{"url": ".../jx?md5=<md5 of source>", "headers": {}}`. */
    fun dongmanBuildJx(source: String): String {
        val root = JsonObject()
        root.addProperty("url", "$JX_BASE?md5=${md5Hex(source)}")
        root.add("headers", JsonObject())
        return root.toString()
    }

    /** Appends a `sign` query parameter: HMAC-SHA256 of the URL. */
    fun dongmanSignM3u8(url: String): String {
        val sep = if (url.contains('?')) '&' else '?'
        return "$url${sep}sign=${hmacHex(STAND_IN_KEY, url)}"
    }

    /** The stand-in server sends URL fields in plain text, so they pass through unchanged. */
    fun dongmanDecryptUrlField(value: String): String = value

    private fun md5Hex(text: String): String =
        MessageDigest.getInstance("MD5").digest(text.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }

    private fun hmacHex(key: String, text: String): String {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(key.toByteArray(Charsets.UTF_8), "HmacSHA256"))
        return mac.doFinal(text.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
    }
}
