/*
 * Holds one lazily built Coil ImageLoader for external hub images. Its OkHttp client adds the auth
 * and app attestation interceptors to every image request. init must run before get, which
 * otherwise throws IllegalStateException. Later init calls do nothing.
 */
package com.mz.game.data.remote

import android.content.Context
import coil.ImageLoader
import coil.disk.DiskCache
import coil.memory.MemoryCache
import coil.request.CachePolicy
import com.mz.game.data.remote.interceptor.AppAttestationInterceptor
import com.mz.game.data.remote.interceptor.AuthRequestInterceptor

/**
 * 外部 Hub 图片专用 [ImageLoader]：64 MB 磁盘 + 约 10% 内存，请求附带鉴权与应用证明拦截器。
 */
object ExternalHubImageLoader {
    /**
     * Volatile so the unlocked reads in init and get see a loader that another thread published.
     */
    @Volatile
    private var loader: ImageLoader? = null

    fun init(context: Context) {
        // Double-checked locking: this fast path skips the lock once the loader is built. The
        // second check inside the lock stops two racing callers from building it twice.
        if (loader != null) return
        synchronized(this) {
            if (loader != null) return
            // The application context outlives the caller, so the singleton keeps no short-lived
            // context.
            val app = context.applicationContext
            loader =
                ImageLoader.Builder(app)
                    .okHttpClient(
                        MzOkHttp.baseBuilder()
                            .addInterceptor(AuthRequestInterceptor())
                            .addInterceptor(AppAttestationInterceptor())
                            .build()
                    )
                    .installAnimatedImageSupport()
                    .memoryCache {
                        // 0.10 is a fraction of available app memory, not a byte count.
                        MemoryCache.Builder(app)
                            .maxSizePercent(0.10)
                            .build()
                    }
                    .diskCache {
                        DiskCache.Builder()
                            .directory(app.cacheDir.resolve("external_hub_image_cache"))
                            .maxSizeBytes(64L * 1024L * 1024L)
                            .build()
                    }
                    .diskCachePolicy(CachePolicy.ENABLED)
                    .memoryCachePolicy(CachePolicy.ENABLED)
                    .networkCachePolicy(CachePolicy.ENABLED)
                    .crossfade(true)
                    .build()
        }
    }

    fun get(): ImageLoader =
        loader
            ?: error("ExternalHubImageLoader 尚未初始化")
}
