// Stand-in for the app backend's storage: the download hosts (…appsite.example/files/…, served
// with Range support to holders of a download grant), the image host static.example (uploads,
// plus a solid-colour PNG for any other image path, also behind /cdn-cgi/image/<opts>/), the
// package files themselves: small APK-like zips built from each file record of the seed, and the
// speech model's files on its mirrors (made here; no model is fetched).
package com.mz.game.standin

import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.CRC32
import java.util.zip.Deflater
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.random.Random

object Files {
    const val IMAGE_HOST = "static.example"
    private val built = ConcurrentHashMap<String, ByteArray>()

    fun imageUrl(key: String?): String = if (key.isNullOrBlank()) "" else if (key.startsWith("http")) key else "https://$IMAGE_HOST/$key"

    /** The package bytes of [f]: a zip with a manifest, an info file and [FileRec.sizeKb] of payload. */
    fun bytes(f: FileRec): ByteArray = built.getOrPut("${f.id}:${f.version}:${f.sizeKb}") {
        val out = ByteArrayOutputStream()
        ZipOutputStream(out).use { zip ->
            fun entry(name: String, data: ByteArray) {
                zip.putNextEntry(ZipEntry(name))
                zip.write(data)
                zip.closeEntry()
            }
            entry("META-INF/MANIFEST.MF", "Manifest-Version: 1.0\r\nCreated-By: stand-in\r\n".toByteArray())
            entry(
                "AndroidManifest.xml",
                """<manifest package="${f.packageName}" android:versionName="${f.version}"><application android:label="${f.title}"/></manifest>""".toByteArray(),
            )
            entry("assets/info.txt", "${f.title}\n${f.version}\n${f.fileName}\n".toByteArray())
            entry("assets/payload.bin", Random(f.id.hashCode()).nextBytes(f.sizeKb * 1024))
        }
        out.toByteArray()
    }

    fun sha256(data: ByteArray): String = MessageDigest.getInstance("SHA-256").digest(data).joinToString("") { "%02x".format(it) }

    /** Serves `/files/{fileId}/{name}?token=` for a valid grant; honours Range and HEAD. */
    fun downloadHost() = HostHandler { req ->
        val db = StandIn.db
        val m = Regex("^/files/([^/]+)/.+$").find(req.path)
            ?: return@HostHandler Response.text(404, "not found")
        val fileId = m.groupValues[1]
        val file = synchronized(db) {
            val grant = db.fileGrants[req.query["token"].orEmpty()]
            if (grant == null || grant.fileId != fileId || grant.expiresAt < System.currentTimeMillis()) null else db.file(fileId)
        } ?: return@HostHandler Response.json(403, obj("success" to false, "error" to "下载链接已失效"))
        val data = bytes(file)
        val type = if (file.fileName.endsWith(".apk", true)) "application/vnd.android.package-archive" else "application/octet-stream"
        val headers = mapOf("Accept-Ranges" to "bytes", "Content-Disposition" to "attachment; filename=\"${file.fileName}\"")
        val range = Regex("^bytes=(\\d*)-(\\d*)$").find(req.header("range").orEmpty())
        if (range == null) return@HostHandler Response.bytes(data, type, headers)
        val (a, b) = range.destructured
        val start = if (a.isEmpty()) (data.size - (b.toIntOrNull() ?: 0)).coerceAtLeast(0) else a.toInt()
        val end = if (a.isEmpty() || b.isEmpty()) data.size - 1 else minOf(b.toInt(), data.size - 1)
        if (start >= data.size || start > end) {
            return@HostHandler Response.bytes(ByteArray(0), type, headers + ("Content-Range" to "bytes */${data.size}"), 416)
        }
        Response.bytes(data.copyOfRange(start, end + 1), type, headers + ("Content-Range" to "bytes $start-$end/${data.size}"), 206)
    }

    /**
     * Serves the speech model's mirrors (`/<owner>/<model>/resolve/main/<file>`): files made here, as large as the
     * app checks, in the form the sherpa-onnx stand-in loads (onnx bytes, and a `<symbol> <id>` token table).
     */
    fun speechModelHost() = HostHandler { req ->
        val name = Regex("^/[^/]+/[^/]+/resolve/main/([^/]+)$").find(req.path)?.groupValues?.get(1)
        val data = when {
            name == "tokens.txt" -> built.getOrPut(name) {
                ("<blk> 0\n<sos/eos> 1\n<unk> 2\n" + (0 until 500).joinToString("") { "${Char(0x4E00 + it)} ${it + 3}\n" }).toByteArray()
            }
            name != null && name.endsWith(".onnx") -> built.getOrPut(name) {
                Random(name.hashCode()).nextBytes(if (name.startsWith("encoder")) 4_100_000 else 250_000)
            }
            else -> return@HostHandler Response.text(404, "not found")
        }
        Response.bytes(data, "application/octet-stream")
    }

    /** Serves uploaded images by key, and a generated PNG for any other image path. */
    fun imageHost() = HostHandler { req ->
        val db = StandIn.db
        val key = req.path.removePrefix("/").replace(Regex("^cdn-cgi/image/[^/]+/"), "")
        val uploaded = if (req.host == IMAGE_HOST) synchronized(db) { db.images[key] } else null
        when {
            uploaded != null -> Response.bytes(uploaded.first, uploaded.second)
            Regex("\\.(png|jpe?g|webp|gif)$", RegexOption.IGNORE_CASE).containsMatchIn(key) ->
                Response.bytes(solidPng(64, 64, key.hashCode() and 0xFFFFFF or 0x404040), "image/png")
            else -> Response.text(404, "not found")
        }
    }

    /** A [w]×[h] PNG of one RGB colour. */
    fun solidPng(w: Int, h: Int, rgb: Int): ByteArray {
        val raw = ByteArrayOutputStream()
        repeat(h) {
            raw.write(0)
            repeat(w) { raw.write(rgb shr 16 and 0xFF); raw.write(rgb shr 8 and 0xFF); raw.write(rgb and 0xFF) }
        }
        val deflater = Deflater().apply { setInput(raw.toByteArray()); finish() }
        val z = ByteArrayOutputStream()
        val buf = ByteArray(4096)
        while (!deflater.finished()) z.write(buf, 0, deflater.deflate(buf))
        val out = ByteArrayOutputStream()
        out.write(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 13, 10, 26, 10))
        fun chunk(type: String, data: ByteArray) {
            fun int(v: Int) = byteArrayOf((v ushr 24).toByte(), (v ushr 16).toByte(), (v ushr 8).toByte(), v.toByte())
            out.write(int(data.size))
            val td = type.toByteArray() + data
            out.write(td)
            out.write(int(CRC32().apply { update(td) }.value.toInt()))
        }
        val ihdr = ByteArrayOutputStream().apply {
            write(byteArrayOf((w ushr 24).toByte(), (w ushr 16).toByte(), (w ushr 8).toByte(), w.toByte()))
            write(byteArrayOf((h ushr 24).toByte(), (h ushr 16).toByte(), (h ushr 8).toByte(), h.toByte()))
            write(byteArrayOf(8, 2, 0, 0, 0))
        }
        chunk("IHDR", ihdr.toByteArray())
        chunk("IDAT", z.toByteArray())
        chunk("IEND", ByteArray(0))
        return out.toByteArray()
    }
}
