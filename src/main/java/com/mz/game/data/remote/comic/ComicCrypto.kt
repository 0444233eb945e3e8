package com.mz.game.data.remote.comic

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.security.MessageDigest
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

/**
 * 漫画源站接口的协议编码：请求签名头、加密 `data` 字段与线路配置的解码。
 *
 * 本项目自己的方案（源站原有的密钥不在代码中），备用服务端与之共用：
 * - 时间戳为秒级 Unix 时间；
 * - `Tokenparam` = `"<时间戳>,<版本>"`，`Token` = MD5(`<时间戳><方案串>`) 的小写十六进制；
 * - 响应 `data` = Base64(AES/ECB/PKCS5(JSON))，密钥为 MD5(`<时间戳><方案串>`) 的十六进制串（32 字节）；
 * - 线路配置正文 = Base64(AES/ECB/PKCS5(JSON))，密钥为 MD5(`<方案串>`) 的十六进制串。
 */
internal object ComicCrypto {
    private const val SCHEME = "mz-comic-protocol-1"
    private const val VERSION = "1.0"

    fun unixTimestamp(): Long = System.currentTimeMillis() / 1000L

    /** 返回 (Tokenparam, Token)。 */
    fun buildAuthHeaders(time: Long): Pair<String, String> =
        "$time,$VERSION" to md5Hex("$time$SCHEME")

    /** 解密接口 `data` 字段；[time] 须与请求签名时所用的时间戳一致。 */
    fun parseEncryptedJson(data: String, time: Long): JsonElement =
        JsonParser.parseString(decrypt(data, md5Hex("$time$SCHEME")))

    /** 解码线路配置正文；空正文视为无配置（空对象）。 */
    fun parseHostConfig(raw: String): JsonElement {
        if (raw.isBlank()) return JsonObject()
        return JsonParser.parseString(decrypt(raw, md5Hex(SCHEME)))
    }

    private fun decrypt(cipherText: String, keyHex: String): String {
        val cipher = Cipher.getInstance("AES/ECB/PKCS5Padding")
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(keyHex.toByteArray(Charsets.US_ASCII), "AES"))
        val bytes = Base64.getMimeDecoder().decode(cipherText.trim())
        return String(cipher.doFinal(bytes), Charsets.UTF_8)
    }

    private fun md5Hex(text: String): String =
        MessageDigest.getInstance("MD5").digest(text.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
}
