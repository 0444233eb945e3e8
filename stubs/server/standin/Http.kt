// Stand-in for the HTTP layer of the app's servers (its API backend, file and image hosts): the
// request and response types the stand-in server reads and writes, with HTTP/1.1 framing
// (content-length and chunked bodies, multipart/form-data uploads).
package com.mz.game.standin

import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.URLDecoder

/** One HTTP request as a host handler sees it: [host] without port, [path] without query. */
class Request(
    val method: String,
    val scheme: String,
    val host: String,
    val path: String,
    val rawQuery: String?,
    val headers: Map<String, String>,
    val body: ByteArray,
) {
    /** Query parameters, decoded; the first value wins. */
    val query: Map<String, String> by lazy {
        val m = LinkedHashMap<String, String>()
        rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }
            .forEach { m.putIfAbsent(decode(it.substringBefore('=')), decode(it.substringAfter('=', ""))) }
        m
    }

    fun header(name: String): String? = headers[name.lowercase()]

    val url: String get() = "$scheme://$host$path" + (rawQuery?.let { "?$it" } ?: "")

    fun text(): String = String(body, Charsets.UTF_8)

    /** The body as a JSON object; an empty or broken body gives an empty object. */
    fun json(): JsonObject = runCatching { JsonParser.parseString(text()).asJsonObject }.getOrNull() ?: JsonObject()

    /** Parts of a multipart/form-data body. */
    fun multipart(): List<Part> {
        val type = header("content-type").orEmpty()
        val boundary = type.substringAfter("boundary=", "").trim('"', ' ').takeIf { it.isNotEmpty() } ?: return emptyList()
        return parseMultipart(body, boundary)
    }

    private fun decode(s: String) = URLDecoder.decode(s, "UTF-8")
}

/** One part of a multipart body. */
class Part(val name: String, val fileName: String?, val contentType: String?, val data: ByteArray)

/** A response: a whole [body], or a [stream] written with chunked encoding (e.g. server-sent events). */
class Response(
    val status: Int,
    val body: ByteArray = ByteArray(0),
    val contentType: String = "application/json; charset=utf-8",
    val headers: Map<String, String> = emptyMap(),
    val stream: ((OutputStream) -> Unit)? = null,
) {
    companion object {
        val gson = GsonBuilder().serializeNulls().disableHtmlEscaping().create()

        fun json(status: Int, value: Any?) = Response(status, gson.toJson(value).toByteArray())

        fun bytes(data: ByteArray, contentType: String, headers: Map<String, String> = emptyMap(), status: Int = 200) =
            Response(status, data, contentType, headers)

        fun text(status: Int, text: String) = Response(status, text.toByteArray(), "text/plain; charset=utf-8")
    }
}

internal val REASONS = mapOf(
    200 to "OK", 201 to "Created", 204 to "No Content", 206 to "Partial Content", 400 to "Bad Request",
    401 to "Unauthorized", 402 to "Payment Required", 403 to "Forbidden", 404 to "Not Found",
    405 to "Method Not Allowed", 409 to "Conflict", 413 to "Payload Too Large", 416 to "Range Not Satisfiable",
    429 to "Too Many Requests", 500 to "Internal Server Error", 502 to "Bad Gateway", 503 to "Service Unavailable",
)

/** Reads one CRLF-terminated line (ISO-8859-1); null at end of stream. */
internal fun InputStream.readLine(): String? {
    val out = ByteArrayOutputStream()
    while (true) {
        val b = read()
        if (b == -1) return if (out.size() == 0) null else out.toString(Charsets.ISO_8859_1.name())
        if (b == '\n'.code) break
        out.write(b)
    }
    return out.toString(Charsets.ISO_8859_1.name()).trimEnd('\r')
}

/** Request line and headers (names lowercased); null when the peer closed the connection. */
internal class Head(val method: String, val target: String, val headers: Map<String, String>)

internal fun InputStream.readHead(): Head? {
    var line = readLine() ?: return null
    while (line.isEmpty()) line = readLine() ?: return null
    val parts = line.split(' ')
    require(parts.size >= 3) { "bad request line: $line" }
    val headers = LinkedHashMap<String, String>()
    while (true) {
        val h = readLine() ?: break
        if (h.isEmpty()) break
        val i = h.indexOf(':')
        if (i > 0) headers[h.substring(0, i).trim().lowercase()] = h.substring(i + 1).trim()
    }
    return Head(parts[0].uppercase(), parts[1], headers)
}

/** Reads the body the headers announce: chunked, content-length, or none. */
internal fun InputStream.readBody(headers: Map<String, String>): ByteArray {
    if (headers["transfer-encoding"]?.contains("chunked", ignoreCase = true) == true) {
        val out = ByteArrayOutputStream()
        while (true) {
            val size = (readLine() ?: break).substringBefore(';').trim().toInt(16)
            if (size == 0) {
                while (!readLine().isNullOrEmpty()) Unit
                break
            }
            out.write(readExactly(size))
            readLine()
        }
        return out.toByteArray()
    }
    val length = headers["content-length"]?.toIntOrNull() ?: 0
    return if (length > 0) readExactly(length) else ByteArray(0)
}

private fun InputStream.readExactly(n: Int): ByteArray {
    val buf = ByteArray(n)
    var off = 0
    while (off < n) {
        val r = read(buf, off, n - off)
        if (r < 0) error("body ended early")
        off += r
    }
    return buf
}

/** Writes [response]; a HEAD request gets the headers only. */
internal fun OutputStream.writeResponse(response: Response, head: Boolean, keepAlive: Boolean) {
    val sb = StringBuilder("HTTP/1.1 ${response.status} ${REASONS[response.status] ?: "Status"}\r\n")
    sb.append("Content-Type: ${response.contentType}\r\n")
    response.headers.forEach { (k, v) -> sb.append("$k: $v\r\n") }
    if (response.stream != null) sb.append("Transfer-Encoding: chunked\r\n")
    else sb.append("Content-Length: ${response.body.size}\r\n")
    sb.append(if (keepAlive) "Connection: keep-alive\r\n" else "Connection: close\r\n")
    sb.append("\r\n")
    write(sb.toString().toByteArray(Charsets.ISO_8859_1))
    if (!head) {
        val stream = response.stream
        if (stream == null) write(response.body) else {
            val chunked = ChunkedOutput(this)
            stream(chunked)
            chunked.finish()
        }
    }
    flush()
}

/** Chunked transfer encoding; each flush sends what was written so far. */
private class ChunkedOutput(private val out: OutputStream) : OutputStream() {
    private val buf = ByteArrayOutputStream()
    override fun write(b: Int) = buf.write(b)
    override fun write(b: ByteArray, off: Int, len: Int) = buf.write(b, off, len)
    override fun flush() {
        if (buf.size() == 0) return
        out.write("${Integer.toHexString(buf.size())}\r\n".toByteArray())
        buf.writeTo(out)
        out.write("\r\n".toByteArray())
        out.flush()
        buf.reset()
    }
    fun finish() {
        flush()
        out.write("0\r\n\r\n".toByteArray())
    }
}

private fun parseMultipart(body: ByteArray, boundary: String): List<Part> {
    val text = String(body, Charsets.ISO_8859_1)
    val delimiter = "--$boundary"
    return text.split(delimiter).drop(1).filterNot { it.startsWith("--") }.mapNotNull { chunk ->
        val headEnd = chunk.indexOf("\r\n\r\n").takeIf { it >= 0 } ?: return@mapNotNull null
        val headers = chunk.substring(0, headEnd).lines().filter { ':' in it }
            .associate { it.substringBefore(':').trim().lowercase() to it.substringAfter(':').trim() }
        val disposition = headers["content-disposition"].orEmpty()
        fun attr(name: String) = Regex("""$name="([^"]*)"""").find(disposition)?.groupValues?.get(1)
        val data = chunk.substring(headEnd + 4).removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
        Part(attr("name").orEmpty(), attr("filename"), headers["content-type"], data)
    }
}
