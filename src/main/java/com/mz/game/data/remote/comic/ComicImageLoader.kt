/*
 * Lazily builds one shared Coil ImageLoader for comic images. Its OkHttp client rewrites the
 * headers of every request through ComicDirectClient.buildAssetHeaders, using the current
 * cachedAssetReferer. init must run before get, otherwise get throws, and later init calls do
 * nothing. Because the interceptor reads the Referer on each request, Referer changes made by
 * ComicDirectClient take effect on later loads without rebuilding the loader.
 */
package com.mz.game.data.remote.comic

import android.content.Context
import coil.ImageLoader
import coil.disk.DiskCache
import coil.memory.MemoryCache
import coil.request.CachePolicy
import com.mz.game.data.remote.MzOkHttp
import com.mz.game.data.remote.installAnimatedImageSupport
import okhttp3.Interceptor
import okhttp3.Response

/** 漫画页等内容图片。 */
object ComicImageLoader {

    @Volatile
    private var loader: ImageLoader? = null

    fun init(context: Context) {
        // Double-checked locking: the volatile fast path skips the lock, and the second check
        // inside it stops two threads from each building a loader.
        if (loader != null) return
        synchronized(this) {
            if (loader == null) {
                // The application context is used so that no Activity is kept alive by the
                // singleton.
                val appContext = context.applicationContext
                loader = ImageLoader.Builder(appContext)
                    .okHttpClient(
                        MzOkHttp.baseBuilder()
                            .addInterceptor(ComicRefererInterceptor())
                            .build(),
                    )
                    .installAnimatedImageSupport()
                    .memoryCache {
                        // The memory cache may use up to 12% of the available memory.
                        MemoryCache.Builder(appContext)
                            .maxSizePercent(0.12)
                            .build()
                    }
                    .diskCache {
                        // The disk cache lives under cacheDir with a cap of 128 MiB, so the system
                        // may clear it.
                        DiskCache.Builder()
                            .directory(appContext.cacheDir.resolve("comic_image_cache"))
                            .maxSizeBytes(128L * 1024 * 1024)
                            .build()
                    }
                    .diskCachePolicy(CachePolicy.ENABLED)
                    .memoryCachePolicy(CachePolicy.ENABLED)
                    .networkCachePolicy(CachePolicy.ENABLED)
                    .crossfade(true)
                    .build()
            }
        }
    }

    fun get(): ImageLoader =
        loader ?: error("ComicImageLoader 尚未初始化")

    private class ComicRefererInterceptor : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            val url = chain.request().url.toString()
            val headers = ComicDirectClient.buildAssetHeaders(
                ComicDirectClient.cachedAssetReferer,
                url,
            )
            val request = chain.request().newBuilder().apply {
                // header replaces any existing value with the same name, so these headers override
                // whatever the request already carried.
                headers.forEach { (name, value) -> header(name, value) }
            }.build()
            return chain.proceed(request)
        }
    }
}
