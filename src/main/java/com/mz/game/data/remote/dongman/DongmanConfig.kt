/*
 * Holds the connection settings for the source: an API base address and a play endpoint, kept in
 * volatile in-memory caches that are loaded from private SharedPreferences and fall back to
 * built-in defaults when unset or blank. init stores the application context and loads the cached
 * values. applyRemote and writeCachedApiHost check new values, update the cache at once and
 * persist it, and applyRemote then passes an accepted host to DongmanHostResolver. deviceId
 * returns a persisted 32-character lowercase hex id, lowercasing a stored mixed-case id or
 * creating one on first use.
 */
package com.mz.game.data.remote.dongman

import android.content.Context
import android.content.SharedPreferences
import java.io.File

/**
 * 点点源连接配置：内置默认 + 本地缓存。
 */
object DongmanConfig {
    private const val PREFS = "dongman_offline"
    private const val KEY_API_HOST = "api_host"
    private const val KEY_PLAY_ENDPOINT = "play_endpoint"
    private const val KEY_DEVICE_ID = "device_id"

    const val APP_ID = "YOUR_APP_ID"
    const val DEFAULT_API_HOST = "http://api.example"
    const val DEFAULT_PLAY_ENDPOINT = "http://play.example/?md5="

    /**
     * Volatile so that values written by applyRemote on one thread are seen by the getters on
     * others; null or blank means the default is used.
     */
    @Volatile
    private var cachedApiHost: String? = null

    @Volatile
    private var cachedPlayEndpoint: String? = null

    /**
     * Set only by init and used as applyRemote's default context, so applyRemote called without a
     * context does nothing before init.
     */
    @Volatile
    private var appContext: Context? = null

    fun init(context: Context) {
        appContext = context.applicationContext
        warmFromPrefs(context.applicationContext)
    }

    fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** 运行时实际请求基址，随服务端更新变化 */
    val API_HOST: String
        get() = cachedApiHost?.takeIf { it.isNotBlank() } ?: DEFAULT_API_HOST

    /**
     * Same fallback as API_HOST: a null or blank cache yields DEFAULT_PLAY_ENDPOINT.
     */
    val PLAY_ENDPOINT: String
        get() = cachedPlayEndpoint?.takeIf { it.isNotBlank() } ?: DEFAULT_PLAY_ENDPOINT

    /** 从本地缓存读取 host 与播放地址 */
    fun warmFromPrefs(context: Context) {
        val p = prefs(context)
        // A stored value that fails normalization overwrites the cache with null, so the getters
        // return the defaults.
        cachedApiHost = normalizeApiHost(p.getString(KEY_API_HOST, null))
        cachedPlayEndpoint = normalizePlayEndpoint(p.getString(KEY_PLAY_ENDPOINT, null))
    }

    /**
     * 写入连接参数（api_host / play_endpoint）并持久化。
     */
    fun applyRemote(apiHost: String?, playEndpoint: String? = null, context: Context? = appContext) {
        val ctx = context ?: return
        val appCtx = ctx.applicationContext ?: return
        val p = prefs(appCtx)
        val editor = p.edit()
        var cloudHost: String? = null
        normalizeApiHost(apiHost)?.let {
            cloudHost = it
            cachedApiHost = it
            editor.putString(KEY_API_HOST, it)
        }
        normalizePlayEndpoint(playEndpoint)?.let {
            cachedPlayEndpoint = it
            editor.putString(KEY_PLAY_ENDPOINT, it)
        }
        // apply() persists asynchronously, but the caches are already updated, so the getters
        // return the new values at once.
        editor.apply()
        // The resolver is notified only when a valid host was accepted.
        cloudHost?.let {
            DongmanHostResolver.preferCloudHost(appCtx, it)
        }
    }

    internal fun writeCachedApiHost(host: String, context: Context) {
        val h = normalizeApiHost(host) ?: return
        cachedApiHost = h
        prefs(context.applicationContext).edit().putString(KEY_API_HOST, h).apply()
    }

    private fun normalizeApiHost(raw: String?): String? {
        val h = raw?.trim()?.trimEnd('/')?.takeIf { it.isNotBlank() } ?: return null
        return if (h.startsWith("http://", true) || h.startsWith("https://", true)) h else null
    }

    private fun normalizePlayEndpoint(raw: String?): String? {
        // Trailing characters are kept here, so a query suffix such as the default's "?md5="
        // survives.
        val e = raw?.trim()?.takeIf { it.isNotBlank() } ?: return null
        return if (e.startsWith("http://", true) || e.startsWith("https://", true)) e else null
    }

    /** 32 位 hex，首次使用生成并持久化 */
    fun deviceId(context: Context): String {
        val p = prefs(context)
        val stored = p.getString(KEY_DEVICE_ID, null)?.trim().orEmpty()
        // Fast path: a valid all-lowercase id is returned unchanged.
        if (stored.length == 32 && stored.all { it in "0123456789abcdef" }) return stored
        val legacy = p.getString(KEY_DEVICE_ID, null)?.trim().orEmpty()
        // An id with uppercase hex digits is lowercased and written back, so later calls take the
        // fast path.
        if (legacy.length == 32 && legacy.all { it in "0123456789abcdefABCDEF" }) {
            val migrated = legacy.lowercase()
            p.edit().putString(KEY_DEVICE_ID, migrated).apply()
            return migrated
        }
        // A missing id, one of the wrong length or one with non-hex characters is replaced by a
        // new one.
        val id = DongmanAuth.newDeviceId()
        p.edit().putString(KEY_DEVICE_ID, id).apply()
        // 确保 files/data.db 占位文件存在，失败忽略
        runCatching {
            // This runs only when a new id is created, and it writes an empty file only if none
            // exists yet.
            val db = File(context.filesDir, "files")
            db.mkdirs()
            val f = db.resolve("data.db")
            if (!f.exists()) f.writeText("")
        }
        return id
    }

    fun setDeviceId(context: Context, id: String) {
        // Any other input throws IllegalArgumentException. The id is stored in lowercase to match
        // the fast path in deviceId.
        require(id.length == 32 && id.all { it in "0123456789abcdefABCDEF" }) { "device_id 须为 32 hex" }
        prefs(context).edit().putString(KEY_DEVICE_ID, id.lowercase()).apply()
    }
}
