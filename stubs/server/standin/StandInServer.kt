// Stand-in for the network between the app and its servers: one loopback server that acts as the
// device's HTTP proxy. It answers plain proxy requests and CONNECT (opening TLS with a certificate
// for the requested host, signed by the test CA), reads HTTP/1.1 requests with keep-alive, and
// hands each one to the handler registered for its Host.
package com.mz.game.standin

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketException
import java.net.SocketTimeoutException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import javax.net.ssl.SSLSocket

/** Answers the requests of one or more hosts. */
fun interface HostHandler {
    fun handle(req: Request): Response
}

/** Host name → handler; exact names first, then the first matching rule in order of registration. */
class HostRegistry {
    private val exact = ConcurrentHashMap<String, HostHandler>()
    private val rules = mutableListOf<Pair<(String) -> Boolean, HostHandler>>()

    fun put(vararg hosts: String, handler: HostHandler) = hosts.forEach { exact[it.lowercase()] = handler }

    @Synchronized
    fun rule(matches: (String) -> Boolean, handler: HostHandler) {
        rules += matches to handler
    }

    @Synchronized
    fun find(host: String): HostHandler? =
        exact[host.lowercase()] ?: rules.firstOrNull { it.first(host.lowercase()) }?.second

    /** Runs [req] through its host's handler: unknown hosts get 502, a crashing handler 500. */
    fun dispatch(req: Request): Response {
        val handler = find(req.host) ?: return Response.text(502, "stand-in: no handler for host ${req.host}")
        return try {
            handler.handle(req)
        } catch (e: Exception) {
            System.err.println("stand-in: ${req.method} ${req.url} failed: $e")
            e.printStackTrace()
            Response.json(500, mapOf("success" to false, "error" to "服务器内部错误：${e.message}"))
        }
    }
}

class StandInServer(private val hosts: HostRegistry) : AutoCloseable {
    private val socket = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
    private val pool = Executors.newCachedThreadPool { r -> Thread(r, "standin-conn").apply { isDaemon = true } }

    val port: Int get() = socket.localPort

    fun start(): StandInServer {
        Thread({
            while (!socket.isClosed) {
                val client = try { socket.accept() } catch (e: SocketException) { break }
                pool.execute { serve(client) }
            }
        }, "standin-accept").apply { isDaemon = true }.start()
        return this
    }

    override fun close() {
        socket.close()
        pool.shutdownNow()
    }

    private fun serve(client: Socket) = client.use {
        try {
            client.soTimeout = IDLE_TIMEOUT_MS
            val input = BufferedInputStream(client.getInputStream())
            val output = BufferedOutputStream(client.getOutputStream())
            val first = input.readHead() ?: return
            if (first.method == "CONNECT") {
                val host = first.target.substringBeforeLast(':')
                output.write("HTTP/1.1 200 Connection established\r\n\r\n".toByteArray())
                output.flush()
                val tls = TestCa.serverContext(host).socketFactory
                    .createSocket(client, host, client.port, true) as SSLSocket
                tls.useClientMode = false
                tls.use { serveRequests(BufferedInputStream(it.inputStream), BufferedOutputStream(it.outputStream), "https", host, null) }
            } else {
                serveRequests(input, output, "http", null, first)
            }
        } catch (_: SocketTimeoutException) {
        } catch (_: SocketException) {
        } catch (e: Throwable) {
            if (!socket.isClosed) System.err.println("stand-in connection failed: $e")
        }
    }

    /** Keep-alive loop: reads requests until the peer closes or asks to close. */
    private fun serveRequests(input: InputStream, output: OutputStream, scheme: String, tunnelHost: String?, firstHead: Head?) {
        var head = firstHead ?: input.readHead() ?: return
        while (true) {
            if (head.headers["expect"]?.equals("100-continue", ignoreCase = true) == true) {
                output.write("HTTP/1.1 100 Continue\r\n\r\n".toByteArray())
                output.flush()
            }
            val body = input.readBody(head.headers)
            val request = toRequest(head, body, scheme, tunnelHost)
            val response = hosts.dispatch(request)
            val keepAlive = head.headers["connection"]?.equals("close", ignoreCase = true) != true
            output.writeResponse(response, head.method == "HEAD", keepAlive)
            if (!keepAlive) return
            head = input.readHead() ?: return
        }
    }

    private fun toRequest(head: Head, body: ByteArray, scheme: String, tunnelHost: String?): Request {
        var target = head.target
        var host = tunnelHost ?: head.headers["host"].orEmpty()
        var requestScheme = scheme
        val absolute = Regex("^(https?)://([^/?#]+)(.*)$").find(target)
        if (absolute != null) {
            requestScheme = absolute.groupValues[1]
            host = absolute.groupValues[2]
            target = absolute.groupValues[3].ifEmpty { "/" }
        }
        if (tunnelHost == null) host = host.substringBefore(':')
        return Request(
            method = head.method,
            scheme = requestScheme,
            host = host.lowercase(),
            path = target.substringBefore('?'),
            rawQuery = target.substringAfter('?', "").takeIf { '?' in target },
            headers = head.headers,
            body = body,
        )
    }

    private companion object {
        const val IDLE_TIMEOUT_MS = 600_000
    }
}
