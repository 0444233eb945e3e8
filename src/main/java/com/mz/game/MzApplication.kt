/*
 * Sets up the process on each launch. onCreate attaches each singleton store and client to the
 * application context in a fixed order. It launches background work on an IO scope whose
 * SupervisorJob keeps one failing coroutine from cancelling the others, and it starts the
 * assistant workflow engine. As Coil's ImageLoaderFactory, the application also supplies the
 * shared loader built in newImageLoader.
 */
package com.mz.game

import android.app.Application
import android.content.Context
import coil.ImageLoader
import coil.ImageLoaderFactory
import coil.disk.DiskCache
import coil.memory.MemoryCache
import coil.request.CachePolicy
import com.mz.game.data.attestation.AppAttestationHolder
import com.mz.game.data.auth.ExternalHubSessionStore
import com.mz.game.data.auth.SessionManager
import com.mz.game.data.local.CopyNovelChapterCache
import com.mz.game.data.local.CopyNovelReaderSettingsStore
import com.mz.game.data.local.CopyNovelReadingProgressStore
import com.mz.game.data.local.SearchHistoryStore
import com.mz.game.data.local.cache.LocalApiCache
import com.mz.game.data.nativeguard.MzGuard
import com.mz.game.data.remote.ApiHostStore
import com.mz.game.data.remote.ExternalHubImageLoader
import com.mz.game.data.remote.MzOkHttp
import com.mz.game.data.remote.installAnimatedImageSupport
import com.mz.game.data.remote.comic.ComicDirectClient
import com.mz.game.data.remote.comic.ComicImageLoader
import com.mz.game.data.remote.comic.ComicNodeStore
import com.mz.game.data.remote.dongman.DongmanConfig
import com.mz.game.data.remote.dongman.DongmanHostResolver
import com.mz.game.download.AppDownloadManager
import com.mz.game.feature.assistant.floating.AssistantRuntimeService
import com.mz.game.feature.assistant.floating.FloatingAutoShow
import com.mz.game.feature.assistant.onboarding.AiOnboardingStore
import com.mz.game.feature.assistant.workflow.WorkflowEngine
import com.mz.game.feature.assistant.workflow.WorkflowScheduler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * 应用入口：初始化本地存储、网络与助手组件，并提供全局 Coil [ImageLoader]。
 */
class MzApplication : Application(), ImageLoaderFactory {

    /** 应用级后台协程作用域（IO 线程，子任务失败互不影响）。*/
    private val appScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onCreate() {
        super.onCreate()
        // Runs before every other initializer; AppAttestationSigner later signs requests through
        // MzGuard.
        MzGuard.ensureLoaded(this)
        SearchHistoryStore.init(this)
        CopyNovelReaderSettingsStore.init(this)
        CopyNovelReadingProgressStore.init(this)
        CopyNovelChapterCache.init(this)
        LocalApiCache.init(this)
        ApiHostStore.init(this)
        // Comes after LocalApiCache.init, because the purge coroutine reads
        // LocalApiCache.getOrNull and quietly returns when that gives null.
        purgeLegacyApiCaches()
        SessionManager.init(this)
        AppDownloadManager.init(this)
        ExternalHubSessionStore.init(this)
        ComicNodeStore.init(this)
        DongmanConfig.init(this)
        // 后台解析动漫接口主机，失败时忽略。
        appScope.launch { runCatching { DongmanHostResolver.ensureApiHost(this@MzApplication) } }
        resetComicNodeSelectionForColdStart()
        ExternalHubImageLoader.init(this)
        ComicImageLoader.init(this)
        // Restores any saved signing config, so buildHeaders can sign requests before the server
        // sends a fresh status through apply.
        AppAttestationHolder.init(this)
        // Used only for the wake and LAN API check below.
        val aiOnboardingStore = AiOnboardingStore(this)
        val workflowEngine = WorkflowEngine.get(this)
        // The engine is started before onColdStart is called on it.
        workflowEngine.start()
        workflowEngine.onColdStart()
        // 开启了语音唤醒或局域网 API 时启动助手常驻服务。
        if (aiOnboardingStore.wakeEnabled() || aiOnboardingStore.lanApiEnabled()) {
            AssistantRuntimeService.start(this)
        }
        FloatingAutoShow.install(this)
        // Runs last, after the engine has started and floating auto-show is installed.
        WorkflowScheduler.rescheduleAll(this)
    }

    private fun resetComicNodeSelectionForColdStart() {
        // 每次冷启动都清空本次运行的节点选择状态。
        ComicNodeStore.clearHost()
        ComicDirectClient.clearSelectedNode()
    }

    /** 在后台清除以下前缀的本地接口缓存。*/
    private fun purgeLegacyApiCaches() {
        // Launched on appScope, so onCreate does not wait for the purge; the six prefixes are
        // cleared one after another in this one coroutine.
        appScope.launch {
            val cache = LocalApiCache.getOrNull() ?: return@launch
            cache.invalidatePrefix("software_comments:")
            cache.invalidatePrefix("software_comment_replies:")
            cache.invalidatePrefix("software_list:")
            cache.invalidatePrefix("software_detail:")
            cache.invalidatePrefix("user_comments:")
            cache.invalidatePrefix("notifications:")
        }
    }

    /**
     * 全局图片加载器：共用应用的 OkHttp 配置，支持动图，
     * 内存缓存占可用内存的 25%，磁盘缓存上限 128 MB。
     */
    override fun newImageLoader(): ImageLoader {
        // Coil receives its own client built from MzOkHttp.baseBuilder, so it shares that base
        // configuration.
        return ImageLoader.Builder(this)
            .okHttpClient(MzOkHttp.baseBuilder().build())
            .installAnimatedImageSupport()
            .memoryCache {
                // Sized as a fraction of the memory Coil considers available; for example, a 256
                // MB budget gives about 64 MB.
                MemoryCache.Builder(this)
                    .maxSizePercent(0.25)
                    .build()
            }
            .diskCache {
                DiskCache.Builder()
                    .directory(cacheDir.resolve("image_cache"))
                    .maxSizeBytes(128L * 1024L * 1024L)
                    .build()
            }
            .diskCachePolicy(CachePolicy.ENABLED)
            .memoryCachePolicy(CachePolicy.ENABLED)
            .networkCachePolicy(CachePolicy.ENABLED)
            .crossfade(true)
            .build()
    }
}
