/*
 * Loads comic page images on the IO dispatcher and turns them into Bitmaps. Each download picks
 * the authenticated proxy client or the plain direct client from the resolved URL, then the bytes
 * are descrambled. load checks ComicPageBitmapCache first, under a key built from all four inputs,
 * and stores only successful decodes. loadUncached skips the cache, and fetchBytes skips decoding.
 */
package com.mz.game.feature.comic

import android.graphics.Bitmap
import com.mz.game.data.remote.MzOkHttp
import com.mz.game.data.remote.comic.ComicAssetUrls
import com.mz.game.data.remote.comic.ComicDirectClient
import com.mz.game.data.remote.interceptor.AppAttestationInterceptor
import com.mz.game.data.remote.interceptor.AuthRequestInterceptor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

/**
 * 阅读翻页用图片加载：代理与直连均在此下载并解码，[load] 的结果经 [ComicPageBitmapCache] 缓存。
 */
object ComicPageImageLoader {

    /**
     * Both clients come from the same base builder, but only the proxy one adds the auth and
     * attestation interceptors, so direct requests never carry them.
     */
    private val directClient = MzOkHttp.baseBuilder().build()
    private val proxyClient = MzOkHttp.baseBuilder()
        .addInterceptor(AuthRequestInterceptor())
        .addInterceptor(AppAttestationInterceptor())
        .build()

    suspend fun load(
        imageUrl: String,
        readId: Long,
        scrambleId: Long,
        alt: String,
    ): Bitmap? = withContext(Dispatchers.IO) {
        val cacheKey = ComicPageBitmapCache.cacheKey(imageUrl, readId, scrambleId, alt)
        // On a cache hit the method returns early and makes no network request.
        ComicPageBitmapCache.get(cacheKey)?.let { return@withContext it }
        val decoded = decode(imageUrl, readId, scrambleId, alt)
        // Null results are not cached, so a page that failed is downloaded again on the next load
        // call.
        if (decoded != null) {
            ComicPageBitmapCache.put(cacheKey, decoded)
        }
        decoded
    }

    /** 下载并解码，不读写 [ComicPageBitmapCache] */
    suspend fun loadUncached(
        imageUrl: String,
        readId: Long,
        scrambleId: Long,
        alt: String,
    ): Bitmap? = withContext(Dispatchers.IO) {
        decode(imageUrl, readId, scrambleId, alt)
    }

    /** 图片原始字节，与 [load] 同源请求 */
    suspend fun fetchBytes(imageUrl: String): ByteArray = withContext(Dispatchers.IO) {
        downloadBytes(imageUrl)
    }

    private suspend fun downloadBytes(imageUrl: String): ByteArray {
        val resolved = ComicAssetUrls.resolve(imageUrl)
        // The proxy check uses the resolved URL, while the direct headers are built from the
        // original imageUrl.
        val useProxy = ComicAssetUrls.isProxyUrl(resolved)
        val client = if (useProxy) proxyClient else directClient
        val builder = Request.Builder()
            .url(resolved)
            .get()
        // 直连时附带资源请求头（含 Referer）
        if (!useProxy) {
            val referer = ComicDirectClient.resolveAssetRefererForLoading()
            ComicDirectClient.buildAssetHeaders(referer, imageUrl).forEach { (k, v) ->
                builder.header(k, v)
            }
        }
        // execute() blocks the calling thread, which is why every public entry point wraps this
        // call in withContext(Dispatchers.IO). use closes the response on both success and error.
        client.newCall(builder.build()).execute().use { response ->
            if (!response.isSuccessful) {
                // A non-2xx status throws IllegalStateException. fetchBytes passes it to the
                // caller, and decode turns it into null.
                error("图片加载失败（${response.code}）")
            }
            return response.body?.bytes() ?: error("图片为空")
        }
    }

    private suspend fun decode(
        imageUrl: String,
        readId: Long,
        scrambleId: Long,
        alt: String,
    ): Bitmap? {
        // runCatching catches any Throwable from downloading or descrambling and returns null in
        // its place.
        return runCatching {
            val inputBytes = downloadBytes(imageUrl)
            ComicImageDescrambler.decodeAndDescramble(
                imageBytes = inputBytes,
                imageUrl = imageUrl,
                readId = readId,
                scrambleId = scrambleId,
                alt = alt,
            )
        }.getOrNull()
    }
}
