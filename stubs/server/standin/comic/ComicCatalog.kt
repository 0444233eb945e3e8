// Stand-in for the third-party comic source behind the app's "禁漫" hub: its catalogue (works,
// chapters, categories, node list; seeded from stubs/server/comic-seed.json), the page images it
// serves (generated: each row of a page has its own colour, and pages of chapters at or above
// scrambleId are cut into stripes in reverse order), and the protocol encoding the app's
// ComicCrypto / ComicImageDescrambler speak (this project's own scheme; the source's real keys
// are not in the first commit).
package com.mz.game.standin.comic

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.mz.game.standin.Db
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import java.util.Base64
import java.util.zip.CRC32
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec
import javax.imageio.ImageIO

class ComicChapter(val id: Long = 0, val sort: Int = 0, val name: String = "", val pages: Int = 0, val gifPage: Int = 0)

class ComicWork(
    val id: Long = 0, val name: String = "", val author: List<String> = emptyList(), val category: String = "",
    val tags: List<String> = emptyList(), val description: String = "", val likes: Int = 0, val views: Int = 0,
    val updateAt: Long = 0, val chapters: List<ComicChapter> = emptyList(),
) {
    val pageCount: Int get() = chapters.sumOf { it.pages }
}

class ComicCategory(val slug: String = "", val title: String = "", val children: List<ComicCategory> = emptyList())

class ComicCatalog(
    val imgHost: String = "", val mainWebHost: String = "", val nodes: List<List<String>> = emptyList(),
    val downNodes: List<String> = emptyList(), val scrambleId: Long = 0,
    val categories: List<ComicCategory> = emptyList(), val works: List<ComicWork> = emptyList(),
) {
    fun work(id: Long): ComicWork? = works.firstOrNull { it.id == id }

    fun chapter(id: Long): Pair<ComicWork, ComicChapter>? =
        works.firstNotNullOfOrNull { w -> w.chapters.firstOrNull { it.id == id }?.let { w to it } }

    /** Works of a category slug (a child slug "parent_child" matches works filed under the child). */
    fun inCategory(slug: String): List<ComicWork> {
        val leaf = slug.substringAfterLast('_')
        return works.filter { it.category == slug || it.category == leaf }
    }

    /** Title, author or tag contains the keyword. */
    fun search(keyword: String): List<ComicWork> = works.filter { w ->
        w.name.contains(keyword, true) || w.author.any { it.contains(keyword, true) } || w.tags.any { it.contains(keyword, true) }
    }

    /** Sort ids of the app's sort options: "" newest, mv most viewed, mp most pages, tf most liked. */
    fun sorted(list: List<ComicWork>, sort: String): List<ComicWork> = when (sort) {
        "mv" -> list.sortedByDescending { it.views }
        "mp" -> list.sortedByDescending { it.pageCount }
        "tf" -> list.sortedByDescending { it.likes }
        else -> list.sortedByDescending { it.updateAt }
    }

    fun coverUrl(id: Long, updateAt: Long) = "https://$imgHost/media/albums/${id}_3x4.jpg?v=$updateAt"

    /** Page [n] (1-based) of a chapter; the file stem is the page's alt. */
    fun pageUrl(ch: ComicChapter, n: Int) =
        "https://$imgHost/media/photos/${ch.id}/${pageStem(n)}." + if (n == ch.gifPage) "gif" else "webp"

    fun pageStem(n: Int) = n.toString().padStart(5, '0')

    companion object {
        @Volatile private var cached: ComicCatalog? = null

        fun get(): ComicCatalog = cached ?: synchronized(this) {
            cached ?: Gson().fromJson(Db.stubFile("comic-seed.json").readText(), ComicCatalog::class.java).also { cached = it }
        }
    }
}

/** The protocol encoding shared with the app's ComicCrypto (see there). */
object ComicProtocol {
    private const val SCHEME = "mz-comic-protocol-1"

    fun md5Hex(text: String): String =
        MessageDigest.getInstance("MD5").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

    /** Whether the Tokenparam / Token pair was signed by the scheme. */
    fun validToken(tokenParam: String?, token: String?): Boolean {
        val time = tokenParam?.substringBefore(',')?.toLongOrNull() ?: return false
        return token == md5Hex("$time$SCHEME")
    }

    fun timeOf(tokenParam: String?): Long = tokenParam?.substringBefore(',')?.toLongOrNull() ?: 0L

    fun encryptData(json: Any?, time: Long): String = encrypt(Gson().toJson(json), md5Hex("$time$SCHEME"))

    fun encryptHostConfig(config: JsonObject): String = encrypt(config.toString(), md5Hex(SCHEME))

    private fun encrypt(plain: String, keyHex: String): String {
        val cipher = Cipher.getInstance("AES/ECB/PKCS5Padding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(keyHex.toByteArray(Charsets.US_ASCII), "AES"))
        return Base64.getEncoder().encodeToString(cipher.doFinal(plain.toByteArray(Charsets.UTF_8)))
    }
}

/** Generated images: covers, pages (scrambled as the app's ComicImageDescrambler expects), GIF pages. */
object ComicImages {
    const val PAGE_W = 60
    const val PAGE_H = 90

    fun cover(id: Long): ByteArray = png(PAGE_W, 80) { _ -> (id.hashCode() and 0xFFFFFF) or 0x303030 }

    /** Original row colour of a page: a gradient that differs for every row. */
    fun rowColor(row: Int): Int = ((row * 255 / PAGE_H) shl 16) or (((PAGE_H - row) * 255 / PAGE_H) shl 8) or 0x40

    fun stripes(chapterId: Long, scrambleId: Long, alt: String): Int {
        if (scrambleId <= 0L || chapterId < scrambleId) return 1
        val crc = CRC32().apply { update("$chapterId/$alt".toByteArray()) }.value
        return 2 + (crc % 5).toInt()
    }

    /** Page bytes as served: original stripes in reverse order; the first stripe also carries the remainder rows. */
    fun page(chapterId: Long, scrambleId: Long, alt: String): ByteArray {
        val n = stripes(chapterId, scrambleId, alt)
        val base = PAGE_H / n
        val rest = PAGE_H % n
        val servedRows = (n - 1 downTo 0).flatMap { k ->
            val start = if (k == 0) 0 else rest + k * base
            (start until start + base + if (k == 0) rest else 0).toList()
        }
        return png(PAGE_W, PAGE_H) { y -> rowColor(servedRows[y]) }
    }

    fun gif(seed: Int): ByteArray = encode(image(24, 24) { _ -> (seed * 7919 and 0xFFFFFF) or 0x202020 }, "gif")

    private fun png(w: Int, h: Int, color: (Int) -> Int): ByteArray = encode(image(w, h, color), "png")

    private fun image(w: Int, h: Int, color: (Int) -> Int) = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB).apply {
        for (y in 0 until h) {
            val c = color(y)
            for (x in 0 until w) setRGB(x, y, c)
        }
    }

    private fun encode(img: BufferedImage, format: String): ByteArray =
        ByteArrayOutputStream().also { ImageIO.write(img, format, it) }.toByteArray()
}
