// Stand-in for the servers the app talks to, and the device-side wiring to reach them: start()
// launches the one stand-in server, registers its hosts (the app's API hosts, the download hosts,
// the image hosts, the speech model's mirrors), points the JVM's proxy settings at it and makes the JVM trust its test CA.
// The app's own code and constants stay as they are. Host-side helpers: the mailbox (codes that
// send-code "mailed") and makeMember, the only way a stand-in user becomes a member.
package com.mz.game.standin

import com.mz.game.standin.api.activityRoutes
import com.mz.game.standin.api.aiCharacterRoutes
import com.mz.game.standin.api.aiChatRoutes
import com.mz.game.standin.api.aiMarketRoutes
import com.mz.game.standin.api.aiMemoryRoutes
import com.mz.game.standin.api.aiRoutes
import com.mz.game.standin.api.aiWorkflowRoutes
import com.mz.game.standin.api.appRoutes
import com.mz.game.standin.api.authRoutes
import com.mz.game.standin.api.commentRoutes
import com.mz.game.standin.api.downloadRoutes
import com.mz.game.standin.api.externalRoutes
import com.mz.game.standin.api.hotRoutes
import com.mz.game.standin.api.memberRoutes
import com.mz.game.standin.api.notificationRoutes
import com.mz.game.standin.api.reviewRoutes
import com.mz.game.standin.api.softwareRoutes
import com.mz.game.standin.api.uploadRoutes
import com.mz.game.standin.api.userRoutes
import com.mz.game.standin.comic.ComicHosts
import com.mz.game.standin.copymanga.CopyMangaHosts
import com.mz.game.standin.dongman.DongmanHosts

object StandIn {
    /** The app's API hosts: the primary base URL, Retrofit's compiled base, and the emergency hosts (`*-club.example`). */
    val API_HOSTS = listOf("cn-api.game-hub.example", "cn-api.service.example")

    /** The AI stream's own hosts (ApiEmergencyDomain.AI_STREAM_HOST and the fixed AI base of CloudLlmClient); same API. */
    val AI_STREAM_HOSTS = listOf("cn-ai.game-hub.example", "cn-ai.service.example")

    /** Routes of the app's own API; other steps add theirs with `api.apply { aiRoutes() }`. */
    val api = Router().apply {
        appRoutes(); authRoutes(); softwareRoutes(); commentRoutes(); uploadRoutes(); downloadRoutes(); hotRoutes()
        userRoutes(); notificationRoutes(); reviewRoutes(); externalRoutes(); memberRoutes(); activityRoutes()
        aiRoutes(); aiChatRoutes(); aiCharacterRoutes(); aiMemoryRoutes(); aiMarketRoutes(); aiWorkflowRoutes()
    }

    /** Host → handler; other steps register theirs with `hosts.put("host", handler)`. */
    val hosts = HostRegistry().apply {
        val apiHandler = HostHandler { req -> db.let { synchronized(it) { api.handle(req, it) } } }
        put(*(API_HOSTS + AI_STREAM_HOSTS).toTypedArray(), handler = apiHandler)
        rule({ it.endsWith("-club.example") }, apiHandler)
        put(Files.IMAGE_HOST, handler = Files.imageHost())
        put("hf-mirror.com", "huggingface.co", handler = Files.speechModelHost())
        rule({ it.endsWith(".appsite.example") || (it.startsWith("files.") && it.endsWith(".example")) }, Files.downloadHost())
        rule({ it.startsWith("img.") && it.endsWith(".example") }, Files.imageHost())
        ComicHosts.register(this)
        CopyMangaHosts.register(this)
        DongmanHosts.register(this)
    }

    /** The data; replaced by [reset]. Handlers lock it while they run. */
    @Volatile
    lateinit var db: Db
        private set

    private var server: StandInServer? = null

    val port: Int get() = server?.port ?: error("stand-in not started")

    /** Starts the server once (seeded from stubs/server/seed.json) and applies the device settings. */
    @Synchronized
    fun start(): StandIn {
        if (server == null) {
            db = Db.load(Db.seedFile())
            server = StandInServer(hosts).start()
        }
        applyDeviceSettings()
        return this
    }

    /** Stops the server and clears the device settings. */
    @Synchronized
    fun stop() {
        server?.close()
        server = null
        PROXY_PROPERTIES.forEach { System.clearProperty(it) }
    }

    /** Reloads the seed, dropping every change, session and mail. */
    fun reset() {
        db = Db.load(Db.seedFile())
    }

    /**
     * The device's network settings: every host goes through the stand-in as HTTP(S) proxy (no host is exempt,
     * loopback included), and the JVM's default trust store is the test CA.
     */
    private fun applyDeviceSettings() {
        val port = port.toString()
        System.setProperty("http.proxyHost", "127.0.0.1")
        System.setProperty("http.proxyPort", port)
        System.setProperty("https.proxyHost", "127.0.0.1")
        System.setProperty("https.proxyPort", port)
        System.setProperty("http.nonProxyHosts", "standin.invalid")
        System.setProperty("javax.net.ssl.trustStore", TestCa.trustStoreFile().absolutePath)
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        System.setProperty("javax.net.ssl.trustStorePassword", TestCa.TRUST_STORE_PASSWORD)
    }

    private val PROXY_PROPERTIES = listOf("http.proxyHost", "http.proxyPort", "https.proxyHost", "https.proxyPort", "http.nonProxyHosts")

    /** The last code the stand-in "mailed" to [email], or null (the host side reading the mailbox). */
    fun lastCode(email: String): String? = synchronized(db) { db.mailbox[email.lowercase()]?.lastOrNull()?.code }

    /** Test-only: makes the user with this username or e-mail a member for [days] days. */
    fun makeMember(account: String, days: Int = 30) = synchronized(db) {
        val u = db.users.first { it.username.equals(account, true) || it.email.equals(account, true) }
        u.memberUntil = System.currentTimeMillis() + days * 86_400_000L
    }
}
