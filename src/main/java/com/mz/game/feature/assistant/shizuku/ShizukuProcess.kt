/*
 * Holds process-wide Shizuku state: an IShizukuService cached over the current Shizuku binder, and
 * a synchronized set of remote process handles. service() checks the cache against the live binder
 * on each call, and callers pair retain with release.
 */
package com.mz.game.feature.assistant.shizuku

import java.util.Collections
import java.util.concurrent.atomic.AtomicReference
import moe.shizuku.server.IRemoteProcess
import moe.shizuku.server.IShizukuService
import rikka.shizuku.Shizuku

object ShizukuProcess {

    // Keeps strong references to live remote processes.
    private val cache = Collections.synchronizedSet(mutableSetOf<IRemoteProcess>())
    private val cachedService = AtomicReference<IShizukuService?>(null)

    fun service(): IShizukuService? {
        val binder = Shizuku.getBinder() ?: return null
        // A dead binder clears the cache, so a stale service is not returned after the server
        // restarts.
        if (!binder.pingBinder()) {
            cachedService.set(null)
            return null
        }
        // The cached service is reused only while its own binder pings; a ping that throws counts
        // as dead.
        cachedService.get()?.takeIf { runCatching { it.asBinder().pingBinder() }.getOrDefault(false) }
            ?.let { return it }
        // Otherwise the current binder is wrapped and stored for the next call.
        val svc = IShizukuService.Stub.asInterface(binder) ?: return null
        cachedService.set(svc)
        return svc
    }

    fun retain(process: IRemoteProcess) {
        cache.add(process)
    }

    fun release(process: IRemoteProcess) {
        cache.remove(process)
    }
}
