/*
 * Maps software to an Android, PC or other platform and checks whether an uploaded file name fits
 * that platform. An APK file name is what marks Android.
 */
package com.mz.game.domain.model

import java.util.Locale

/**
 * 软件平台与资源文件类型的关系。
 */
enum class SoftwarePlatform(val apiValue: String, val label: String) {
    ANDROID("android", "安卓游戏"),
    PC("pc", "PC游戏"),
    OTHER("other", "其他");

    companion object {
        /**
         * Matches ".apk" at the end, case-insensitively, optionally followed by numeric parts, so
         * "game.APK" and "game.apk.001.2" match but "game.apk.zip" does not.
         */
        private val apkFileNameRegex = Regex("""\.apk(?:\.\d+)*$""", RegexOption.IGNORE_CASE)

        fun fromApiValue(value: String?): SoftwarePlatform {
            val normalized = value?.trim()?.lowercase(Locale.ROOT)
            // A null or unrecognized value falls back to PC, not OTHER.
            return entries.firstOrNull { it.apiValue == normalized } ?: PC
        }

        fun isApkFileName(fileName: String): Boolean = apkFileNameRegex.containsMatchIn(fileName.trim())

        fun matchesFileName(platform: SoftwarePlatform, fileName: String): Boolean {
            val isApk = isApkFileName(fileName)
            return when (platform) {
                ANDROID -> isApk
                PC, OTHER -> !isApk
            }
        }

        /**
         * Applies the same APK rule as matchesFileName but returns a user-facing error message on
         * a mismatch, or null when the file fits.
         */
        fun validateFile(platform: SoftwarePlatform, fileName: String): String? {
            val isApk = isApkFileName(fileName)
            return when {
                platform == ANDROID && !isApk -> "安卓游戏仅支持 APK 安装包"
                platform != ANDROID && isApk -> "APK 文件请选择「安卓游戏」类型"
                else -> null
            }
        }
    }
}
