package com.mz.game.testing

import android.Manifest
import android.app.Application
import android.app.Service
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import androidx.arch.core.executor.ArchTaskExecutor
import androidx.arch.core.executor.TaskExecutor
import androidx.core.content.FileProvider
import com.mz.game.data.local.UserDatabase
import com.mz.game.data.local.entity.DownloadTaskEntity
import com.mz.game.download.AppDownloadManager
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowEnvironment

/**
 * The system's part for downloads under Robolectric: storage and install grants, and delivering the
 * started-service intents to the services they name (DownloadForegroundService, and any other the app
 * starts: creating it, and destroying it after stopSelf or stopService), as Android would; [idleUi]
 * lets a screen test's coroutines run in between. Tasks left by other tests are cleared, since the Room database is JVM-wide.
 */
class DownloadServiceHost(private val app: Application, private val idleUi: () -> Unit = {}) {
    /** Running services by class name. */
    private val services = LinkedHashMap<String, ServiceController<out Service>>()
    private var startId = 0

    /** Room's IO thread, with a looper as on a device (a toast after a database call needs one). */
    private val diskIo = HandlerThread("room-io").apply { start() }

    init {
        ArchTaskExecutor.getInstance().setDelegate(object : TaskExecutor() {
            private val io = Handler(diskIo.looper)
            override fun executeOnDiskIO(runnable: Runnable) {
                io.post(runnable)
            }
            override fun postToMainThread(runnable: Runnable) {
                Handler(Looper.getMainLooper()).post(runnable)
            }
            override fun isMainThread() = Looper.getMainLooper().thread === Thread.currentThread()
        })
        resetFileProviderRoots()
        shadowOf(app).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE)
        ShadowEnvironment.addExternalDir("emulated/0")
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        AppDownloadManager.init(app)
        val dao = UserDatabase.getInstance(app).downloadDao()
        runBlocking { dao.observeAll().first().forEach { dao.deleteById(it.id) } }
    }

    /** Delivers pending service starts and stops; a service that stopped itself is destroyed. */
    fun pump() {
        idleUi()
        shadowOf(Looper.getMainLooper()).idle()
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<Service>
            services.getOrPut(type.name) { Robolectric.buildService(type, intent).create() }.withIntent(intent).startCommand(0, ++startId)
        }
        while (true) services.remove((shadowOf(app).nextStoppedService ?: break).component?.className)?.destroy()
        shadowOf(Looper.getMainLooper()).idle()
        services.values.removeAll { shadowOf(it.get()).isStoppedBySelf.also { stopped -> if (stopped) it.destroy() } }
    }

    fun close() {
        services.values.forEach { it.destroy() }
        ArchTaskExecutor.getInstance().setDelegate(null)
        diskIo.quitSafely()
    }

    /** Drops service starts that were asked for but never delivered (a process that died first). */
    fun dropPendingStarts() {
        while (shadowOf(app).nextStartedService != null) Unit
    }

    /** Pumps until the service has stopped itself and was destroyed (10 s at most). */
    fun awaitServiceStopped() {
        val deadline = System.currentTimeMillis() + 10_000
        while (services.isNotEmpty()) {
            pump()
            check(System.currentTimeMillis() < deadline) { "download service still running" }
            Thread.sleep(30)
        }
    }

    /** Pumps until [condition] holds for the task of [softwareId] (10 s at most). */
    fun awaitTask(softwareId: String, condition: (DownloadTaskEntity) -> Boolean): DownloadTaskEntity {
        val deadline = System.currentTimeMillis() + 10_000
        while (true) {
            pump()
            val task = runBlocking { AppDownloadManager.getLatestTask(softwareId) }
            if (task != null && condition(task)) return task
            check(System.currentTimeMillis() < deadline) { "task of $softwareId still ${task?.status} ${task?.errorMessage}" }
            Thread.sleep(30)
        }
    }

    companion object {
        /**
         * FileProvider caches its roots statically; each Robolectric test has new storage folders, so
         * the cache of an earlier test is dropped (a fresh process on a device).
         */
        fun resetFileProviderRoots() {
            val cache = FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
            synchronized(cache.get(null)!!) { (cache.get(null) as MutableMap<*, *>).clear() }
        }
    }
}
