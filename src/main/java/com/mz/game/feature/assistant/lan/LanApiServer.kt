package com.mz.game.feature.assistant.lan

import android.content.Context
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.mz.game.feature.assistant.AssistantChatSession
import com.mz.game.feature.assistant.onboarding.AiOnboardingStore
import com.mz.game.feature.assistant.workflow.WorkflowEngine
import com.mz.game.feature.assistant.workflow.WorkflowRun
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.Inet4Address
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

/**
 * 局域网 HTTP API：打开「启用局域网 API」后在 [AiOnboardingStore.lanApiPort] 上监听，
 * 同一 Wi-Fi 下的设备带 `Authorization: Bearer <Token>` 调用：
 * - `POST /chat` `{"text": "..."}` → 发给助手当前对话，等本轮回复 → `{"success":true,"reply":"..."}`
 * - `GET /workflows` → 已有工作流列表
 * - `POST /workflows/run` `{"id"|"name": "...", 其余键作为变量}` → 运行该工作流
 * Token 不对回 401，找不到路径回 404，参数缺失回 400。
 */
class LanApiServer private constructor(context: Context) {
    private val app = context.applicationContext
    private val store = AiOnboardingStore(app)
    private val gson = Gson()
    @Volatile private var socket: ServerSocket? = null

    /** 是否处于开启状态。 */
    val running: Boolean get() = socket?.isClosed == false

    /** 按设置开启或关闭。 */
    @Synchronized
    fun sync() {
        if (!store.lanApiEnabled()) { close(); return }
        val port = store.lanApiPort()
        if (running && socket?.localPort == port) return
        close()
        // A port another app holds leaves the API off (running stays false) instead of failing the switch.
        val server = runCatching {
            ServerSocket().apply {
                reuseAddress = true
                bind(InetSocketAddress(port))
            }
        }.getOrElse { return }
        socket = server
        thread(name = "mz-lan-api", isDaemon = true) {
            while (!server.isClosed) {
                val client = runCatching { server.accept() }.getOrNull() ?: break
                thread(isDaemon = true) { client.use { serve(it) } }
            }
        }
    }

    @Synchronized
    private fun close() {
        runCatching { socket?.close() }
        socket = null
    }

    private fun serve(client: Socket) {
        val input = BufferedInputStream(client.getInputStream())
        val (status, body) = runCatching {
            val requestLine = readLine(input)
            val parts = requestLine.split(" ")
            if (parts.size < 2) return@runCatching 400 to error("bad request")
            val method = parts[0].uppercase()
            val path = parts[1].substringBefore('?')
            val headers = mutableMapOf<String, String>()
            while (true) {
                val line = readLine(input)
                if (line.isEmpty()) break
                headers[line.substringBefore(':').trim().lowercase()] = line.substringAfter(':').trim()
            }
            // The token is checked before the body is read, so a stranger's declared length allocates nothing.
            if (headers["authorization"] != "Bearer " + store.lanApiToken()) {
                return@runCatching 401 to error("unauthorized")
            }
            val length = headers["content-length"]?.toIntOrNull() ?: 0
            val raw = String(readBytes(input, length), Charsets.UTF_8)
            val json = if (raw.isBlank()) JsonObject() else JsonParser.parseString(raw).asJsonObject
            handle(method, path, json)
        }.getOrElse { 400 to error(it.message ?: "bad request") }
        val bytes = gson.toJson(body).toByteArray(Charsets.UTF_8)
        val out = client.getOutputStream()
        out.write(
            ("HTTP/1.1 $status ${reason(status)}\r\nContent-Type: application/json; charset=utf-8\r\n" +
                "Content-Length: ${bytes.size}\r\nConnection: close\r\n\r\n").toByteArray(Charsets.UTF_8),
        )
        out.write(bytes)
        out.flush()
    }

    private fun handle(method: String, path: String, json: JsonObject): Pair<Int, Any> {
        val engine = WorkflowEngine.get(app)
        return when ("$method $path") {
            "POST /chat" -> {
                val text = json.str("text").ifBlank { json.str("message") }
                if (text.isBlank()) return 400 to error("text is required")
                val reply = runBlocking {
                    withContext(Dispatchers.Main) { AssistantChatSession.get(app).sendAndAwait(text) }
                }
                200 to mapOf("success" to true, "reply" to reply)
            }
            "GET /workflows" -> 200 to mapOf(
                "success" to true,
                "workflows" to engine.store.all().map {
                    mapOf("id" to it.id, "name" to it.name, "trigger" to it.triggerType, "enabled" to it.enabled)
                },
            )
            "POST /workflows/run" -> {
                val key = json.str("id").ifBlank { json.str("name") }
                if (key.isBlank()) return 400 to error("id or name is required")
                val workflow = engine.store.get(key) ?: engine.store.findByName(key)
                    ?: return 404 to error("workflow not found")
                val extras = json.keySet().associateWith { json.str(it) } + ("source" to "lan")
                engine.runById(workflow.id, WorkflowRun("lan", extras))
                202 to mapOf("success" to true, "id" to workflow.id)
            }
            else -> 404 to error("not found")
        }
    }

    private fun JsonObject.str(key: String): String =
        get(key)?.takeIf { it.isJsonPrimitive }?.asString.orEmpty().trim()

    private fun error(message: String) = mapOf("success" to false, "error" to message)

    private fun reason(status: Int) = when (status) {
        200 -> "OK"; 202 -> "Accepted"; 400 -> "Bad Request"; 401 -> "Unauthorized"; 404 -> "Not Found"; else -> "Error"
    }

    private fun readLine(input: InputStream): String {
        val buffer = ByteArrayOutputStream()
        while (true) {
            val b = input.read()
            if (b < 0 || b == '\n'.code) break
            if (b != '\r'.code) buffer.write(b)
        }
        return buffer.toString(Charsets.UTF_8.name())
    }

    private fun readBytes(input: InputStream, length: Int): ByteArray {
        val bytes = ByteArray(length)
        var read = 0
        while (read < length) {
            val n = input.read(bytes, read, length - read)
            if (n < 0) break
            read += n
        }
        return bytes
    }

    companion object {
        @Volatile
        private var instance: LanApiServer? = null

        fun get(context: Context): LanApiServer =
            instance ?: synchronized(this) {
                instance ?: LanApiServer(context).also { instance = it }
            }

        /** 按设置开启。 */
        fun start(context: Context) {
            get(context).sync()
        }

        /** 关闭。 */
        fun stop() {
            instance?.close()
        }

        /** 本机的局域网 IPv4 地址；没有联网时为空串。 */
        fun lanAddress(): String = runCatching {
            NetworkInterface.getNetworkInterfaces().toList()
                .filter { it.isUp && !it.isLoopback }
                .flatMap { it.inetAddresses.toList() }
                .firstOrNull { it is Inet4Address && it.isSiteLocalAddress }
                ?.hostAddress
        }.getOrNull().orEmpty()
    }
}
