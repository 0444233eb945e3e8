package com.mz.game.download

import java.io.File
import java.security.MessageDigest
import java.util.zip.ZipFile

/**
 * 下载文件完整性校验：大小、哈希（十六进制，按长度取 MD5 / SHA-1 / SHA-256），可选检查安装包结构。
 * 失败信息带有「大小不符」「校验失败」「格式无效」「结构不完整」字样，服务据此判定文件已损坏。
 */
object DownloadIntegrity {

    /**
     * A size of 0 or less and a blank hash skip those checks. [checkArchive] also opens .apk/.zip
     * files as archives; an APK must hold AndroidManifest.xml.
     */
    fun verifyFile(
        file: File,
        expectedSize: Long,
        expectedHash: String?,
        checkArchive: Boolean = false,
    ): Result<Unit> = runCatching {
        if (!file.exists()) error("下载文件不存在，请重新下载")
        if (expectedSize > 0L && file.length() != expectedSize) {
            error("文件大小不符（${file.length()}/$expectedSize），请重新下载")
        }
        val hash = expectedHash?.trim().orEmpty()
        val algorithm = when (hash.length) {
            32 -> "MD5"
            40 -> "SHA-1"
            64 -> "SHA-256"
            else -> null
        }
        if (algorithm != null && !hexDigest(file, algorithm).equals(hash, ignoreCase = true)) {
            error("文件校验失败，文件可能已损坏，请重新下载")
        }
        if (checkArchive && (file.name.endsWith(".apk", true) || file.name.endsWith(".zip", true))) {
            val hasManifest = runCatching {
                ZipFile(file).use { zip -> zip.getEntry("AndroidManifest.xml") != null }
            }.getOrElse { error("安装包格式无效，请重新下载") }
            if (file.name.endsWith(".apk", true) && !hasManifest) error("安装包结构不完整，请重新下载")
        }
    }

    private fun hexDigest(file: File, algorithm: String): String {
        val digest = MessageDigest.getInstance(algorithm)
        file.inputStream().buffered().use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val n = input.read(buffer)
                if (n < 0) break
                digest.update(buffer, 0, n)
            }
        }
        return digest.digest().joinToString("") { "%02x".format(it) }
    }
}
