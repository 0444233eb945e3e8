/*
 * Groups request signing and encryption helpers in one object, and every function forwards its
 * arguments unchanged to DongmanAuth; the constants identify the client.
 */
package com.mz.game.data.remote.dongman

/**
 * 设备端请求签名与加解密,实际实现委托给 [DongmanAuth]。
 */
object DongmanSigner {

    const val APP_ID = "YOUR_APP_ID"

    const val APP_VERSION = "1.0.0.8"

    const val CODE_VERSION = "3.0.0.8"

    const val TCS = "2"

    const val X_VERSION = "2024-09-24"

    fun newDeviceId(): String = DongmanAuth.newDeviceId()

    fun newNonce(): String = DongmanAuth.newNonce()

    fun buildSignPlain(ts: Long, deviceId: String, nonce: String): String =
        DongmanAuth.buildSignPlain(ts, deviceId, nonce)

    /**
     * When called without them, the defaults use the current time in milliseconds and a fresh
     * nonce, so each call gets new values.
     */
    fun signRequest(deviceId: String, ts: Long = System.currentTimeMillis(),
                    nonce: String = DongmanAuth.newNonce()): DongmanAuth.SignedHeaders =
        DongmanAuth.signRequest(deviceId, ts, nonce)

    fun buildAuthentication(signPlain: String): String =
        DongmanAuth.buildAuthentication(signPlain)

    fun apiEncrypt(plain: String): String = DongmanAuth.apiEncrypt(plain)

    /**
     * When no session key is given, null is passed on to DongmanAuth.
     */
    fun apiEncrypt(plain: ByteArray, sessionKey: ByteArray? = null): String =
        DongmanAuth.apiEncrypt(plain, sessionKey)

    fun apiDecrypt(cipher: String): ByteArray = DongmanAuth.apiDecrypt(cipher)
    fun apiDecryptUtf8(cipher: String): String = DongmanAuth.apiDecryptUtf8(cipher)
}
