/*
 * Installs a Linux userspace in the app's private storage and runs shell commands inside it
 * through proot. install downloads a rootfs tarball, unpacks it with a tar process or a built-in
 * tar reader, writes apt and DNS config, and writes a marker file last. exec, start and
 * openSession all build their process in processBuilder. There, the host dynamic linker launches
 * the proot binary, with a loader and library dir that prootRuntime finds in the native library
 * dir or copies out of the APK. ready() gates these entry points, so install must finish before
 * commands run.
 */
package com.mz.game.feature.assistant.linux

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.system.ErrnoException
import android.system.Os
import com.mz.game.feature.assistant.apps.AmStart
import java.io.BufferedInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.zip.GZIPInputStream
import java.util.zip.ZipFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Ubuntu 用户态：
 * - 执行环境 = proot + Android linker + proot loader
 * - 校验 marker + hasUnixShell() + proot runtime 三件套
 */
class UbuntuUserspace(context: Context) {
    private val app = context.applicationContext
    private val root = File(app.filesDir, "ubuntu-rootfs")
    private val workspace = File(app.filesDir, "ai_workspace")
    private val prootTmp = File(app.cacheDir, "proot-tmp")
    /**
     * Written as the final step of install, so an interrupted install leaves ready() false even if
     * the rootfs tree is partly there.
     */
    private val marker = File(root, ".mz_installed_ok")
    /**
     * The long read timeout allows for the slow transfer of a large rootfs tarball.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(180, TimeUnit.SECONDS)
        .build()

    /**
     * Rechecks all three conditions on every call; prootRuntime may validate or copy files from
     * the APK, so this is not a cheap flag read.
     */
    fun ready(): Boolean = marker.exists() && hasUnixShell(root) && prootRuntime() != null

    /**
     * One key=value line per item, then a final unlabelled line holding the primary ABI.
     */
    fun status(): String {
        val runtime = prootRuntime()
        return buildString {
            appendLine("rootfs=${root.absolutePath}")
            appendLine("installed=${ready()}")
            appendLine("proot=${runtime?.proot?.absolutePath ?: "missing"}")
            appendLine("loader=${runtime?.loader?.absolutePath ?: "missing"}")
            appendLine("libs=${runtime?.libDir?.absolutePath ?: "missing"}")
            appendLine("linker=${hostLinker()}")
            appendLine("marker=${marker.exists()}")
            append("" + Build.SUPPORTED_ABIS.firstOrNull())
        }
    }

    suspend fun install(log: suspend (String) -> Unit) {
        val abi = Build.SUPPORTED_ABIS.firstOrNull().orEmpty()
        val arch = if (abi.contains("")) "" else ""
        // The runtime is checked before anything is downloaded, so a device without usable proot
        // files fails without network traffic.
        val runtime = prootRuntime() ?: error("")
        log("" + runtime.proot.absolutePath)
        val tarball = File(app.cacheDir, "ubuntu-rootfs.tar.gz")
        log("正在下载终端环境（不是给手机刷 Root）…")
        val urls = listOf(
            "" + arch + "",
            "" + arch + "",
            "" + arch + "",
        )
        downloadFirst(urls, tarball, log)
        // The old rootfs is wiped only after downloadFirst returned, because a failed download
        // throws before this point and leaves the previous tree intact.
        if (root.exists()) root.deleteRecursively()
        root.mkdirs()
        log("")
        extractTarGz(tarball, root)
        tarball.delete()
        writeAptSources()
        writeResolvConf()
        workspace.mkdirs()
        prootTmp.mkdirs()
        marker.writeText("")
        log("终端环境已就绪。之后 apt / python 走 Ubuntu，am start 仍走应用内 Intent。")
    }

    /**
     * Returns text rather than throwing: NOT_INSTALLED when not ready, "" for a blank command,
     * otherwise the combined output of one non-interactive shell run.
     */
    fun exec(command: String): String {
        if (!ready()) {
            return NOT_INSTALLED
        }
        val c0 = command.trim()
        if (c0.isBlank()) return ""
        val c = c0
        // Matching commands never reach proot; they become an in-app Intent on the main thread.
        if (AmStart.matches(c)) return runAmStart(c)
        workspace.mkdirs()
        val p = startProot(c)
        // No input is ever given, so a command that reads stdin or waits for an answer sees its end.
        p.outputStream.close()
        // stderr is merged into stdout by processBuilder, so draining this one stream to its end
        // before waitFor keeps the child from blocking on a full pipe.
        val out = p.inputStream.bufferedReader().readText()
        p.waitFor()
        // Output is capped at 12,000 characters; silent commands report their status instead, e.g.
        // "exit=0" or "exit=127".
        return out.take(12_000).ifBlank { "exit=${p.exitValue()}" }
    }

    /** 启动用户态：在 proot 里跑一条空命令确认能起来；没装好或起不来时返回 false。 */
    suspend fun start(): Boolean = withContext(Dispatchers.IO) {
        if (!ready()) return@withContext false
        // Any start or read failure is turned into false instead of propagating.
        runCatching {
            val p = startProot("true")
            // Drains output before waiting for the same pipe reason as exec.
            p.inputStream.bufferedReader().readText()
            p.waitFor() == 0
        }.getOrDefault(false)
    }

    /** 打开常驻的 Ubuntu shell 会话。 */
    fun openSession(): Process {
        if (!ready()) error(NOT_INSTALLED)
        workspace.mkdirs()
        return startProot(null)
    }

    /**
     * Wraps every start failure in IllegalStateException, keeping the original as its cause.
     */
    private fun startProot(command: String?): Process {
        try {
            val pb = processBuilder(command)
            return pb.start()
        } catch (e: Exception) {
            throw IllegalStateException("" + e.message, e)
        }
    }

    /**
     * loader32 is optional and only sets PROOT_LOADER_32; libDir becomes LD_LIBRARY_PATH so proot
     * can load talloc and shmem.
     */
    private data class ProotRuntime(
        val proot: File,
        val loader: File,
        val loader32: File?,
        val libDir: File,
    )

    /**
     * The native library dir wins; the copied-out set in codeCacheDir is used only when that dir
     * lacks a valid set.
     */
    private fun prootRuntime(): ProotRuntime? {
        val installed = File(app.applicationInfo.nativeLibraryDir)
            .let { runtimeFrom(it) }
        if (installed != null) return installed
        return extractBundledRuntime()
    }

    /**
     * Returns null unless the four required files all begin with the ELF magic; valid ones are
     * chmodded on every call.
     */
    private fun runtimeFrom(dir: File): ProotRuntime? {
        val proot = File(dir, "")
        val loader = File(dir, "")
        val talloc = File(dir, "libtalloc.so")
        val shmem = File(dir, "libandroid_shmem.so")
        if (!isElf(proot) || !isElf(loader) || !isElf(talloc) || !isElf(shmem)) return null
        markExecutable(proot)
        markExecutable(loader)
        markExecutable(talloc)
        markExecutable(shmem)
        val loader32 = File(dir, "").takeIf { isElf(it) }?.also(::markExecutable)
        return ProotRuntime(proot, loader, loader32, dir)
    }

    /**
     * Copies from the APK only when some needed file is missing or not ELF. Each name is taken
     * from the first ABI, in SUPPORTED_ABIS order, that has lib/<abi>/<name>; names with no entry
     * are skipped. The result is still validated by runtimeFrom, which may return null.
     */
    private fun extractBundledRuntime(): ProotRuntime? {
        val target = File(app.codeCacheDir, "")
        target.mkdirs()
        val names = listOf(
            "",
            "",
            "",
            "",
            "",
        )
        val missing = names.filter { it != "" && !isElf(File(target, it)) }
        if (missing.isNotEmpty()) {
            val apkPath = app.applicationInfo.sourceDir ?: return null
            ZipFile(apkPath).use { zip ->
                val abis = Build.SUPPORTED_ABIS
                names.forEach { name ->
                    val entry = abis.firstNotNullOfOrNull { abi ->
                        zip.getEntry("lib/$abi/$name")
                    } ?: return@forEach
                    val out = File(target, name)
                    out.parentFile?.mkdirs()
                    zip.getInputStream(entry).use { input ->
                        out.outputStream().use { input.copyTo(it) }
                    }
                    markExecutable(out)
                }
            }
        }
        return runtimeFrom(target)
    }

    /**
     * For example, a primary ABI of "arm64-v8a" with /system/bin/linker64 present selects
     * linker64; any other case falls back to /system/bin/linker. proot is passed to it as an
     * argument rather than executed directly.
     */
    private fun hostLinker(): String {
        val abi = Build.SUPPORTED_ABIS.firstOrNull().orEmpty()
        return if (abi.contains("64") && File("/system/bin/linker64").exists()) {
            "/system/bin/linker64"
        } else {
            "/system/bin/linker"
        }
    }

    /**
     * Each step runs in runCatching, so a failing permission change is ignored and the ELF checks
     * decide usability.
     */
    private fun markExecutable(file: File) {
        runCatching { file.setReadable(true, false) }
        runCatching { file.setExecutable(true, false) }
        runCatching { Os.chmod(file.absolutePath, 0x1ED) } // 0755
    }

    /**
     * The argument list is the linker, then proot and its options with the rootfs path, then a
     * workspace binding, optional host binds, and the shell.
     */
    private fun processBuilder(command: String?): ProcessBuilder {
        val runtime = prootRuntime() ?: error("")
        prootTmp.mkdirs()
        val args = mutableListOf(
            hostLinker(),
            runtime.proot.absolutePath,
            "",
            "-0",
            "",
            root.absolutePath,
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            workspace.absolutePath + "",
        )
        // Host directories are bound only when they exist on this device.
        if (File("/apex").exists()) args.addAll(listOf("", "/apex"))
        if (File("/system").exists()) args.addAll(listOf("", "/system"))
        if (File("/sdcard").exists()) args.addAll(listOf("", "/sdcard"))
        args.add("/bin/sh")
        // With a command, the script fixes PATH, then tries to enter /mnt/workspace and ignores
        // failure, so the command still runs from the default directory.
        if (command != null) {
            args.addAll(
                listOf(
                    "",
                    "export PATH=/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin; " +
                            "cd /mnt/workspace 2>/dev/null; $command",
                ),
            )
        }
        // stderr is merged so exec and start read a single stream; the host working directory is
        // filesDir.
        val pb = ProcessBuilder(args)
            .redirectErrorStream(true)
            .directory(app.filesDir)
        pb.environment()["PROOT_TMP_DIR"] = prootTmp.absolutePath
        pb.environment()["PROOT_LOADER"] = runtime.loader.absolutePath
        runtime.loader32?.let { pb.environment()["PROOT_LOADER_32"] = it.absolutePath }
        // These variables configure proot; LD_LIBRARY_PATH points at the runtime's lib dir.
        pb.environment()["PROOT_NO_SECCOMP"] = "1"
        pb.environment()["LD_LIBRARY_PATH"] = runtime.libDir.absolutePath
        // An inherited LD_PRELOAD is removed so it is not applied to the processes started here.
        pb.environment().remove("LD_PRELOAD")
        return pb
    }

    /** am start 在主线程发 Intent，不走 proot */
    private fun runAmStart(command: String): String {
        var result = "am start 失败"
        val latch = CountDownLatch(1)
        Handler(Looper.getMainLooper()).post {
            result = runCatching { AmStart.run(app, command) }
                .getOrElse { it.message ?: "am start 失败" }
            latch.countDown()
        }
        latch.await(8, TimeUnit.SECONDS)
        return result
    }

    /**
     * Reads the codename from a file inside the rootfs, trying VERSION_CODENAME first, then
     * UBUNTU_CODENAME, and only lowercase letters match; otherwise "jammy" is used. For example,
     * "VERSION_CODENAME=noble" yields "noble" and "noble-updates" suites, which overwrite
     * sources.list.
     */
    private fun writeAptSources() {
        val codename = root.resolve("").takeIf { it.exists() }?.readText()
            ?.let { text ->
                Regex("VERSION_CODENAME=([a-z]+)").find(text)?.groupValues?.getOrNull(1)
                    ?: Regex("UBUNTU_CODENAME=([a-z]+)").find(text)?.groupValues?.getOrNull(1)
            } ?: "jammy"
        val m = "https://mirrors.tuna.tsinghua.edu.cn/ubuntu-ports"
        val list = """
            deb $m $codename main restricted universe multiverse
            deb $m $codename-updates main restricted universe multiverse
        """.trimIndent()
        root.resolve("").mkdirs()
        root.resolve("etc/apt/sources.list").writeText(list)
    }

    /**
     * Overwrites resolv.conf with two fixed nameservers, so name lookups inside the rootfs do not
     * depend on the host's DNS setup.
     */
    private fun writeResolvConf() {
        val etc = root.resolve("").apply { mkdirs() }
        etc.resolve("resolv.conf").writeText(
            """
            nameserver 223.5.5.5
            nameserver 8.8.8.8
            """.trimIndent(),
        )
    }

    /**
     * Tries URLs in order and returns on the first success; every URL writes the same dest, so a
     * later attempt overwrites a partial file. The last failure is rethrown, with non-Exception
     * throwables wrapped; an empty list throws IllegalStateException.
     */
    private suspend fun downloadFirst(urls: List<String>, dest: File, log: suspend (String) -> Unit) {
        var last: Exception? = null
        for (url in urls) {
            log("" + url)
            try {
                download(url, dest, log)
                return
            } catch (e: Throwable) {
                last = e as? Exception ?: Exception(e)
                log("" + e.message)
            }
        }
        throw last ?: IllegalStateException("")
    }

    /**
     * A non-2xx status throws, and the catch in downloadFirst moves on to the next URL.
     */
    private suspend fun download(url: String, dest: File, log: suspend (String) -> Unit) {
        dest.parentFile?.mkdirs()
        http.newCall(
            Request.Builder().url(url).header("User-Agent", "ExampleAgent/1.0").build(),
        ).execute().use { resp ->
            if (!resp.isSuccessful) error("" + resp.code)
            val body = resp.body ?: error("")
            val total = body.contentLength()
            var done = 0L
            var step = 0L
            dest.outputStream().use { out ->
                val buf = ByteArray(64 * 1024)
                val input = body.byteStream()
                while (true) {
                    val n = input.read(buf)
                    if (n < 0) break
                    out.write(buf, 0, n)
                    done += n
                    step += n
                    // Logs progress once per 2 MiB received; if contentLength is -1 (unknown), the
                    // total shows as "?".
                    if (step >= 2 * 1024 * 1024) {
                        step = 0L
                        log("" + done / 1024 / 1024 + "" + (if (total > 0) (total / 1024 / 1024).toString() + "" else "?"))
                    }
                }
            }
        }
        // A file of 1000 bytes or less throws too, so downloadFirst tries the next URL.
        if (dest.length() <= 1000) error("下载文件过小")
    }

    /**
     * Success is judged only by a shell existing in the target, not by tar's exit code. Without
     * one, the built-in extractor runs over the same tree; if there is still no shell, the error
     * carries the first 400 characters of tar's output.
     */
    private fun extractTarGz(tar: File, into: File) {
        val tarCli = ProcessBuilder(
            "",
            "",
            tar.absolutePath,
            "",
            into.absolutePath,
        ).redirectErrorStream(true).start()
        val out = tarCli.inputStream.bufferedReader().readText()
        tarCli.waitFor()
        if (hasUnixShell(into)) return
        extractTarGzJava(tar, into)
        if (!hasUnixShell(into)) error("" + out.take(400))
    }

    /**
     * Reads 512-byte headers until EOF or an all-zero block. The size comes from the octal field
     * at bytes 124-136 and the type flag from byte 156. An 'L' entry's data names the next entry;
     * 'K', 'g' and 'x' entries are skipped. After every entry the stream is moved to the next
     * 512-byte boundary.
     */
    private fun extractTarGzJava(tar: File, into: File) {
        GZIPInputStream(BufferedInputStream(tar.inputStream(), 8192)).use { input ->
            val block = ByteArray(512)
            // Name from a preceding 'L' (long name) header, used by the next entry
            var longName: String? = null
            while (true) {
                if (!readFully(input, block)) return
                if (block.all { it == 0.toByte() }) return
                val size = block.decodeToString(124, 136).trim(*charArrayOf()).toLongOrNull(8) ?: 0L
                when (block[156].toInt().toChar()) {
                    'L' -> {
                        longName = readAscii(input, size).trim(*charArrayOf())
                        skipPadding(input, size)
                    }
                    'K', 'g', 'x' -> {
                        skipFully(input, size)
                        skipPadding(input, size)
                    }
                    else -> {
                        val name = longName ?: tarEntryName(block)
                        longName = null
                        extractTarEntry(input, into, name, size, block)
                        skipPadding(input, size)
                    }
                }
            }
        }
    }

    /**
     * Each branch consumes exactly size data bytes, leaving only the padding for the caller, so
     * the next header read lines up. Hard links, devices and other types are skipped.
     */
    private fun extractTarEntry(input: InputStream, into: File, name: String, size: Long, header: ByteArray) {
        if (name.isBlank()) {
            skipFully(input, size)
            return
        }
        val dest = safeTarDest(into, name)
        when (header[156].toInt().toChar()) {
            '5' -> dest.mkdirs()
            '0', 0.toChar() -> {
                dest.parentFile?.mkdirs()
                // An existing file is deleted first so the tar entry fully replaces it.
                if (dest.exists()) dest.delete()
                FileOutputStream(dest).use { out -> copyLimited(input, out, size) }
            }
            '2' -> {
                // The link target is stored in header bytes 157-257; any data bytes are skipped
                // before the link is made.
                val target = header.decodeToString(157, 257).trim(*charArrayOf())
                skipFully(input, size)
                createSymlink(target, dest)
            }
            else -> skipFully(input, size)
        }
    }

    /**
     * For ustar headers a non-empty prefix field (bytes 345-500) is joined to the name, e.g.
     * prefix "usr/share/doc" and name "bash/README" give "usr/share/doc/bash/README".
     */
    private fun tarEntryName(header: ByteArray): String {
        val name = header.decodeToString(0, 100).trim(*charArrayOf())
        val magic = header.decodeToString(257, 263)
        if (magic.startsWith("ustar")) {
            val prefix = header.decodeToString(345, 500).trim(*charArrayOf())
            if (prefix.isNotEmpty()) return "$prefix/$name"
        }
        return name
    }

    /**
     * Rejects names with no usable parts or with "..". It then requires both the built path and
     * its canonical parent to lie under the canonical root. The parent check follows symlinks, so
     * an entry beneath an earlier symlink that points outside the root also fails.
     */
    private fun safeTarDest(into: File, rawName: String): File {
        val clean = rawName.trim().removePrefix("./").trimStart(*charArrayOf())
        val parts = clean.split(*charArrayOf()).filter { it.isNotEmpty() && it != "." }
        if (parts.isEmpty() || parts.any { it == ".." }) error("" + rawName)
        var dest = into.canonicalFile
        for (p in parts) dest = File(dest, p)
        val root = into.canonicalFile.path
        val parent = dest.parentFile?.canonicalFile
        if (dest.path != root && !dest.path.startsWith(root + File.separator)) error("" + rawName)
        if (parent != null && parent.path != root && !parent.path.startsWith(root + File.separator)) {
            error("" + rawName)
        }
        return dest
    }

    /**
     * A blank target is ignored. File.exists follows links, so a dangling old link is not removed
     * up front; in that case the ErrnoException path deletes it and retries once, and a second
     * failure is ignored.
     */
    private fun createSymlink(target: String, dest: File) {
        if (target.isBlank()) return
        dest.parentFile?.mkdirs()
        if (dest.exists()) dest.delete()
        try {
            Os.symlink(target, dest.absolutePath)
        } catch (_: ErrnoException) {
            dest.delete()
            runCatching { Os.symlink(target, dest.absolutePath) }
        }
    }

    /**
     * Any one existing candidate counts, whichever shell the rootfs ships.
     */
    private fun hasUnixShell(into: File): Boolean {
        val candidates = listOf("bin/sh", "", "bin/bash", "usr/bin/bash", "bin/dash", "usr/bin/dash")
        return candidates.any { into.resolve(it).exists() }
    }

    /**
     * Files under 16 bytes fail, and a short first read also returns false rather than retrying.
     */
    private fun isElf(file: File): Boolean {
        if (!file.isFile || file.length() < 16) return false
        val magic = ByteArray(4)
        file.inputStream().use { if (it.read(magic) < 4) return false }
        return magic[0] == 0x7F.toByte() &&
                magic[1] == 'E'.code.toByte() &&
                magic[2] == 'L'.code.toByte() &&
                magic[3] == 'F'.code.toByte()
    }

    /**
     * Pads to the next 512-byte boundary, e.g. size 1000 gives (512 - 488) % 512 = 24, ending at
     * 1024; a size that is already a multiple of 512 skips nothing.
     */
    private fun skipPadding(input: InputStream, size: Long) {
        val rem = (512L - size % 512L) % 512L
        if (rem > 0) skipFully(input, rem)
    }

    /**
     * Keeps at most 16,384 bytes and skips the rest, so an oversized name entry still leaves the
     * stream at its padding.
     */
    private fun readAscii(input: InputStream, size: Long): String {
        val n = size.coerceAtMost(16_384L).toInt()
        val buf = ByteArray(n)
        var off = 0
        while (off < n) {
            val r = input.read(buf, off, n - off)
            if (r < 0) break
            off += r
        }
        if (size > n) skipFully(input, size - n)
        return buf.decodeToString(0, off)
    }

    /**
     * Returns true only when the whole buffer was filled; a partial block at EOF returns false,
     * which ends extraction quietly.
     */
    private fun readFully(input: InputStream, buffer: ByteArray): Boolean {
        var off = 0
        while (off < buffer.size) {
            val r = input.read(buffer, off, buffer.size - off)
            if (r < 0) {
                return off > 0 && off == buffer.size
            }
            off += r
        }
        return true
    }

    /**
     * Never reads beyond size, so the following header is not consumed; a truncated stream just
     * ends the copy early.
     */
    private fun copyLimited(input: InputStream, output: OutputStream, size: Long) {
        var remaining = size
        val buf = ByteArray(8192)
        while (remaining > 0) {
            val n = input.read(buf, 0, minOf(buf.size.toLong(), remaining).toInt())
            if (n < 0) break
            output.write(buf, 0, n)
            remaining -= n
        }
    }

    /**
     * skip may return 0 without being at EOF, so a single-byte read is used to make progress or to
     * detect the end.
     */
    private fun skipFully(input: InputStream, size: Long) {
        var remaining = size
        while (remaining > 0) {
            val skipped = input.skip(remaining)
            if (skipped > 0) {
                remaining -= skipped
                continue
            }
            if (input.read() < 0) break
            remaining -= 1
        }
    }

    companion object {
        private val LINUX_BINS = setOf(
            "", "", "apt-cache", "", "uname", "lsb_release",
            "python", "python3", "", "", "", "", "make", "cmake",
            "node", "", "", "", "curl", "wget", "", "ssh", "sshpass",
        )
        /**
         * Returned by exec and thrown as the message by openSession.
         */
        const val NOT_INSTALLED = "还没装终端环境。去权限页点「终端环境」装好，才能跑电脑命令。"

        /**
         * Compares the first element of the trimmed, split command against LINUX_BINS and a set of
         * prefixes, so for example "python3.11" or "nodejs" counts through the "python" and "node"
         * prefixes.
         */
        fun looksLikeLinux(command: String): Boolean {
            val bin = command.trim().split(Regex("")).firstOrNull().orEmpty()
            return bin in LINUX_BINS ||
                    bin.startsWith("") ||
                    bin.startsWith("python") ||
                    bin.startsWith("") ||
                    bin.startsWith("node") ||
                    bin.startsWith("")
        }
    }
}
