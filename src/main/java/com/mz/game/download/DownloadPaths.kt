/*
 * Places downloads on shared external storage under a fixed root folder, with one subfolder per
 * software id so different apps never share a directory. It also manages the side files for
 * resumable multi-part downloads: "<name>.part<i>" markers next to the target, each holding a
 * decimal byte count, and a "<name>.mzlayout" marker. The intended order is: resolveTargetFile
 * creates the folders, the markers are read and summed for progress, cleanupAllPartMarkers removes
 * every marker together with the layout file, and tryDeleteEmptyTaskDir then removes the emptied
 * subfolder. Permission helpers check write access and build the settings intent used to request
 * it.
 */
package com.mz.game.download

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings

import androidx.core.content.ContextCompat

import java.io.File

import kotlin.text.Charsets
import kotlin.text.Regex

object DownloadPaths {
    /**
     * The text after ".part" must consist only of digits, so "game.apk.part3" matches but
     * "game.apk.part3.tmp" does not.
     */
    private val partMarkerSuffixPattern = "^(\\d+)$".toRegex()
    const val ROOT_FOLDER_NAME = "萌宅社区"

    fun rootDirectory(): File {
        val base = Environment.getExternalStorageDirectory()
        return File(base, ROOT_FOLDER_NAME)
    }

    fun ensureRootDirectory(): File {
        val dir = rootDirectory()
        if (!dir.exists()) {
            // The mkdirs result is ignored; canWriteToRoot checks afterwards whether the folder
            // exists and is writable.
            dir.mkdirs()
        }
        return dir
    }

    fun canWriteToRoot(context: Context): Boolean {
        if (!hasLegacyWritePermission(context)) return false
        // Filesystem exceptions, such as a SecurityException, are reported as not writable.
        return runCatching {
            val dir = ensureRootDirectory()
            dir.exists() && dir.canWrite()
        }.getOrDefault(false)
    }

    /**
     * 解析下载目标路径：根目录下按 [softwareId] 建立独立子文件夹，多应用下载互不覆盖。
     */
    fun resolveTargetFile(
        softwareId: String,
        fileName: String,
    ): File {
        // The id gets the same character replacement as file names and is cut to 96 characters;
        // for example, "a/b" becomes folder "a_b".
        val idPart = sanitizeFileName(softwareId).take(96).ifBlank { "unknown" }
        val taskDir = File(ensureRootDirectory(), idPart).also { if (!it.exists()) it.mkdirs() }
        return File(taskDir, sanitizeFileName(fileName))
    }

    @Deprecated("使用 resolveTargetFile(softwareId, fileName)")
    fun resolveTargetFile(fileName: String): File =
        File(ensureRootDirectory(), sanitizeFileName(fileName))

    /** 删除任务后清理根目录下为空的任务子文件夹。 */
    fun tryDeleteEmptyTaskDir(targetFile: File) {
        val parent = targetFile.parentFile ?: return
        val root = rootDirectory()
        // Only folders strictly inside the root are removed. The separator check stops a sibling
        // folder, whose name merely begins with the root's name, from matching.
        if (parent.absolutePath == root.absolutePath) return
        if (!parent.absolutePath.startsWith(root.absolutePath + File.separator)) return
        if (!parent.isDirectory) return
        val children = parent.list()
        // A null listing counts as empty here, so a delete is attempted; File.delete fails on a
        // directory that still has entries.
        if (children.isNullOrEmpty()) {
            parent.delete()
        }
    }

    /**
     * Example: target "game.apk" with index 2 gives "game.apk.part2" in the same folder.
     */
    fun resolvePartFile(target: File, partIndex: Int): File =
        File(target.parentFile, "${target.name}.part$partIndex")

    /** 与 [target] 同目录、同文件名前缀的分片标记文件（含 .part0）。 */
    fun listPartMarkerFiles(target: File): List<File> {
        val parent = target.parentFile ?: return emptyList()
        val prefix = "${target.name}.part"
        return parent.listFiles()
            .orEmpty()
            .asSequence()
            .filter { it.isFile && it.name.startsWith(prefix) && partMarkerSuffixPattern.matches(it.name.removePrefix(prefix)) }
            .sortedBy { it.name.removePrefix(prefix).toIntOrNull() ?: Int.MAX_VALUE }
            .toList()
    }

    fun readPartMarkerProgress(partFile: File): Long {
        if (!partFile.exists()) return 0L
        // A missing, unreadable or non-numeric marker reads as 0, and negative values are clamped
        // to 0.
        return runCatching { partFile.readText(Charsets.UTF_8).trim().toLongOrNull() }
            .getOrNull()
            ?.coerceAtLeast(0) ?: 0L
    }

    /**
     * 累加所有 `.part{i}` 记录的已下载字节。
     */
    fun sumPartMarkerProgress(target: File): Long =
        listPartMarkerFiles(target).sumOf { readPartMarkerProgress(it) }

    private fun resolveLayoutMarker(target: File): File =
        File(target.parentFile, "${target.name}.mzlayout")

    fun clearLayout(target: File) {
        resolveLayoutMarker(target).delete()
    }

    /** 删除 [target] 旁全部 `.part*` 分片标记与布局标记。 */
    fun cleanupAllPartMarkers(target: File) {
        listPartMarkerFiles(target).forEach { marker ->
            if (!marker.delete() && marker.exists()) {
                // When a delete fails and the file still exists, removal is deferred to JVM exit.
                runCatching { marker.deleteOnExit() }
            }
        }
        val parentDir = target.parentFile
        if (parentDir != null) {
            val prefix = "${target.name}.part"
            // A second pass removes files that share the ".part" prefix but lack a pure numeric
            // suffix, such as "game.apk.part3.tmp", which the first pass skips.
            parentDir.listFiles()
                .orEmpty()
                .filter { it.isFile && it.name.startsWith(prefix) }
                .forEach { stray ->
                    if (!stray.delete() && stray.exists()) {
                        runCatching { stray.deleteOnExit() }
                    }
                }
        }
        clearLayout(target)
    }

    fun sanitizeFileName(raw: String): String {
        val trimmed = raw.trim().ifBlank { "download.bin" }
        // Replaces each of \ / : * ? " < > | with an underscore; for example, "a:b?.apk" becomes
        // "a_b_.apk". Blank input becomes "download.bin".
        return trimmed.replace(Regex("""[\\/:*?"<>|]"""), "_")
    }

    fun hasLegacyWritePermission(context: Context): Boolean {
        // On Android 11 and later, all-files access is required; earlier versions use the runtime
        // WRITE_EXTERNAL_STORAGE permission.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Environment.isExternalStorageManager()
        } else {
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
            ) == PackageManager.PERMISSION_GRANTED
        }
    }

    fun buildManageStorageIntent(context: Context): Intent {
        // Opens the settings screen that matches the check in hasLegacyWritePermission.
        // FLAG_ACTIVITY_NEW_TASK allows it to be started from a non-activity context.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION).apply {
                data = Uri.parse("package:${context.packageName}")
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
        } else {
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                data = Uri.parse("package:${context.packageName}")
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
        }
    }
}
