package com.mz.game.data.remote.dongman

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * 动漫接口的请求签名与报文加解密。
 *
 * 本项目自己的方案（原服务的密钥不在代码中），备用服务端与之共用：
 * - 签名原文 `"<ts>\n<deviceId>\n<nonce>"`，`Authentication` = HMAC-SHA256(原文, 方案串) 的小写十六进制；
 * - 密文 = `Base64Url(iv).Base64Url(AES/CBC/PKCS5(明文))`，密钥为 SHA-256(方案串) 的前 16 字节
 *   （或调用方给的会话密钥）。
 */
object DongmanAuth {
    private const val SCHEME = "mz-dongman-protocol-1"
    private val random = SecureRandom()
    private val schemeKey: ByteArray =
        MessageDigest.getInstance("SHA-256").digest(SCHEME.toByteArray()).copyOf(16)

    /** 一次签名得到的请求头取值。 */
    data class SignedHeaders(
        val ts: Long,
        val authentication: String,
        val nonce: String,
    )

    fun newDeviceId(): String = UUID.randomUUID().toString().replace("-", "")

    fun newNonce(): String = UUID.randomUUID().toString().replace("-", "").take(16)

    fun buildSignPlain(ts: Long, deviceId: String, nonce: String): String = "$ts\n$deviceId\n$nonce"

    fun buildAuthentication(signPlain: String): String {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(SCHEME.toByteArray(), "HmacSHA256"))
        return mac.doFinal(signPlain.toByteArray()).joinToString("") { "%02x".format(it) }
    }

    fun signRequest(deviceId: String, ts: Long, nonce: String): SignedHeaders =
        SignedHeaders(ts, buildAuthentication(buildSignPlain(ts, deviceId, nonce)), nonce)

    fun apiEncrypt(plain: String): String = apiEncrypt(plain.toByteArray(Charsets.UTF_8))

    fun apiEncrypt(plain: ByteArray, sessionKey: ByteArray? = null): String {
        val iv = ByteArray(16).also(random::nextBytes)
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(sessionKey ?: schemeKey, "AES"), IvParameterSpec(iv))
        val enc = Base64.getUrlEncoder().withoutPadding()
        return enc.encodeToString(iv) + "." + enc.encodeToString(cipher.doFinal(plain))
    }

    fun apiDecrypt(cipherText: String): ByteArray {
        val parts = cipherText.trim().split('.')
        require(parts.size == 2) { "密文格式错误" }
        val dec = Base64.getUrlDecoder()
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(schemeKey, "AES"), IvParameterSpec(dec.decode(parts[0])))
        return cipher.doFinal(dec.decode(parts[1]))
    }

    fun apiDecryptUtf8(cipherText: String): String = String(apiDecrypt(cipherText), Charsets.UTF_8)
}
