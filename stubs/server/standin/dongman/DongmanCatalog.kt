// Stand-in for the anime ("动漫聚合") source's data behind the app's Dongman hub: channels, videos with
// their episodes, comments and danmaku (seeded from stubs/server/dongman-seed.json; comments, likes and
// danmaku written by the app are kept until StandIn.reset()), and the protocol encoding the app's
// DongmanAuth speaks (this project's own scheme; the source's real keys are not in the first commit).
package com.mz.game.standin.dongman

import com.google.gson.Gson
import com.mz.game.standin.Db
import com.mz.game.standin.StandIn
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

class DongmanChannelSeed(val id: Int = 0, val name: String = "", val weight: Int = 0)

/** One source of a video ([play] is its key) and its episode names; null [part] = a single feature. */
class DongmanPartsSeed(val play: String = "", val play_zh: String = "", val part: List<String>? = null)

class DongmanVideoSeed(
    val id: Long = 0, val cid: Int = 0, val name: String = "", val year: String = "", val area: String = "",
    val type: String = "", val continu: String = "", val hits: Int = 0, val weight: Int = 0, val score: String = "",
    val content: String = "", val parts: List<DongmanPartsSeed> = emptyList(),
) {
    /** Every (source, episode) of the video; a feature without episode names has part "". */
    val episodes: List<Pair<DongmanPartsSeed, String>>
        get() = parts.flatMap { p -> p.part?.map { p to it } ?: listOf(p to "") }
}

class DongmanComment(
    val id: Long = 0, val vid: Long = 0, val uid: Long = 0, val uname: String = "", val comments: String = "",
    val created_at: String = "", var hits: Int = 0, val istop: Boolean = false, val parent: Long = 0,
)

class DongmanDanmaku(
    val id: Long = 0, val vid: Long = 0, val play: String = "", val part: String = "", val uid: Long = 0,
    val time_point: Long = 0, val content: String = "", val color: Long = 0xFFFFFF,
)

class DongmanSeed(
    val channels: List<DongmanChannelSeed> = emptyList(),
    val videos: List<DongmanVideoSeed> = emptyList(),
    val comments: List<DongmanComment> = emptyList(),
    val danmaku: List<DongmanDanmaku> = emptyList(),
)

/** The source's data; the written part lives as long as the stand-in's [Db] (a reset starts over). */
class DongmanCatalog private constructor(seed: DongmanSeed) {
    val channels = seed.channels.sortedBy { it.weight }
    val videos = seed.videos
    val comments = seed.comments.toMutableList()
    val danmaku = seed.danmaku.toMutableList()
    val likedComments = mutableSetOf<Long>()
    private var nextId = 1_000_000L

    fun newId(): Long = nextId++

    fun video(id: Long): DongmanVideoSeed? = videos.firstOrNull { it.id == id }

    companion object {
        private var current: Pair<Db, DongmanCatalog>? = null

        /** The catalogue of the stand-in's current data set. */
        @Synchronized
        fun get(): DongmanCatalog {
            val db = StandIn.db
            current?.takeIf { it.first === db }?.let { return it.second }
            val seed = Gson().fromJson(Db.stubFile("dongman-seed.json").readText(), DongmanSeed::class.java)
            return DongmanCatalog(seed).also { current = db to it }
        }
    }
}

/**
 * The encoding shared with the app's DongmanAuth: cipher text = `b64url(iv).b64url(AES/CBC/PKCS5(plain))`,
 * key = SHA-256 of the scheme string, first 16 bytes.
 */
object DongmanProtocol {
    private const val SCHEME = "mz-dongman-protocol-1"
    private val key = SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(SCHEME.toByteArray()).copyOf(16), "AES")
    private val random = SecureRandom()

    fun encrypt(plain: String): String {
        val iv = ByteArray(16).also(random::nextBytes)
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding").apply { init(Cipher.ENCRYPT_MODE, key, IvParameterSpec(iv)) }
        val enc = Base64.getUrlEncoder().withoutPadding()
        return enc.encodeToString(iv) + "." + enc.encodeToString(cipher.doFinal(plain.toByteArray(Charsets.UTF_8)))
    }

    fun decrypt(text: String): String {
        val (iv, body) = text.trim().split('.').takeIf { it.size == 2 } ?: error("bad cipher")
        val dec = Base64.getUrlDecoder()
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding").apply { init(Cipher.DECRYPT_MODE, key, IvParameterSpec(dec.decode(iv))) }
        return String(cipher.doFinal(dec.decode(body)), Charsets.UTF_8)
    }

    fun md5Hex(text: String): String =
        MessageDigest.getInstance("MD5").digest(text.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
}
