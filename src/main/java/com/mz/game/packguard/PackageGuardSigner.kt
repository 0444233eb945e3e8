package com.mz.game.packguard

import com.android.apksig.ApkSigner
import java.io.ByteArrayOutputStream
import java.io.File
import java.math.BigInteger
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.Signature
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.security.spec.PKCS8EncodedKeySpec
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * 改包签名：首次使用时在应用私有目录生成 RSA 2048 密钥和自签名证书（之后一直用同一把，改过的包可覆盖安装），
 * 再用 apksig 的 ApkSigner 签名。
 */
object PackageGuardSigner {
    private const val KEY_FILE = "signer.pk8"
    private const val CERT_FILE = "signer.der"

    fun sign(keyDir: File, unsignedApk: File, signedApk: File) {
        val (key, cert) = loadOrCreateKey(keyDir)
        val signer = ApkSigner.SignerConfig.Builder("mzguard", key, listOf(cert)).build()
        ApkSigner.Builder(listOf(signer))
            .setInputApk(unsignedApk)
            .setOutputApk(signedApk)
            .build()
            .sign()
    }

    private fun loadOrCreateKey(dir: File): Pair<PrivateKey, X509Certificate> {
        val keyFile = File(dir, KEY_FILE)
        val certFile = File(dir, CERT_FILE)
        if (!keyFile.exists() || !certFile.exists()) {
            dir.mkdirs()
            val pair = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
            val now = System.currentTimeMillis()
            val tbs = der(
                0x30,
                der(0xA0, der(0x02, byteArrayOf(2))),
                der(0x02, BigInteger.valueOf(now).toByteArray()),
                SHA256_WITH_RSA,
                NAME,
                der(0x30, utcTime(Date(now - 86_400_000L)), utcTime(Date(NOT_AFTER))),
                NAME,
                pair.public.encoded,
            )
            val signature = Signature.getInstance("SHA256withRSA").run {
                initSign(pair.private)
                update(tbs)
                sign()
            }
            keyFile.writeBytes(pair.private.encoded)
            certFile.writeBytes(der(0x30, tbs, SHA256_WITH_RSA, der(0x03, byteArrayOf(0) + signature)))
        }
        val key = KeyFactory.getInstance("RSA").generatePrivate(PKCS8EncodedKeySpec(keyFile.readBytes()))
        val cert = certFile.inputStream().use {
            CertificateFactory.getInstance("X.509").generateCertificate(it) as X509Certificate
        }
        return key to cert
    }

    /** One DER element: [tag], length, then the parts. */
    private fun der(tag: Int, vararg parts: ByteArray): ByteArray {
        val body = parts.fold(ByteArray(0)) { acc, part -> acc + part }
        val out = ByteArrayOutputStream()
        out.write(tag)
        val length = body.size
        when {
            length < 0x80 -> out.write(length)
            length < 0x100 -> { out.write(0x81); out.write(length) }
            length < 0x10000 -> { out.write(0x82); out.write(length shr 8); out.write(length and 0xFF) }
            else -> { out.write(0x83); out.write(length shr 16); out.write((length shr 8) and 0xFF); out.write(length and 0xFF) }
        }
        out.write(body)
        return out.toByteArray()
    }

    private fun utcTime(date: Date): ByteArray {
        val format = SimpleDateFormat("yyMMddHHmmss'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        return der(0x17, format.format(date).toByteArray(Charsets.US_ASCII))
    }

    /** 2049-12-31, the last year UTCTime can hold. */
    private const val NOT_AFTER = 2524521600000L

    /** AlgorithmIdentifier sha256WithRSAEncryption (1.2.840.113549.1.1.11) with NULL parameters. */
    private val SHA256_WITH_RSA = der(
        0x30,
        byteArrayOf(0x06, 0x09, 0x2A, 0x86.toByte(), 0x48, 0x86.toByte(), 0xF7.toByte(), 0x0D, 0x01, 0x01, 0x0B),
        byteArrayOf(0x05, 0x00),
    )

    /** Name "CN=MZ Package Guard". */
    private val NAME = der(
        0x30,
        der(0x31, der(0x30, byteArrayOf(0x06, 0x03, 0x55, 0x04, 0x03), der(0x0C, "MZ Package Guard".toByteArray()))),
    )
}
