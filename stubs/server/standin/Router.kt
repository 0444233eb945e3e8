// Stand-in for the app backend's request routing: a small DSL (method + path pattern with {params})
// and the per-call helpers every route file shares (JSON envelope, bearer auth, query and body
// reading, paging).
package com.mz.game.standin

import com.google.gson.JsonElement
import com.google.gson.JsonObject

/** An error answer: `{success:false, error, code, ...extra}` with HTTP [status]. */
class ApiError(val status: Int, message: String, val code: String? = null, val extra: Map<String, Any?> = emptyMap()) :
    RuntimeException(message)

/** The envelope of a successful answer: `{success:true, ...fields}`. */
fun ok(vararg fields: Pair<String, Any?>): Map<String, Any?> = linkedMapOf<String, Any?>("success" to true).apply { putAll(fields) }

fun obj(vararg fields: Pair<String, Any?>): Map<String, Any?> = linkedMapOf(*fields)

fun fail(status: Int, message: String, code: String? = null): Nothing = throw ApiError(status, message, code)

/** One request inside a route: its path parameters, the caller and the data. */
class Call(val req: Request, private val params: Map<String, String>, val db: Db) {
    val now = System.currentTimeMillis()

    val token: String get() = req.header("authorization")?.removePrefix("Bearer ")?.trim().orEmpty()

    /** The caller from `Authorization: Bearer <token>`, or null. */
    val user: User? by lazy {
        db.sessions[token]?.takeIf { it.expiresAt > now }?.let { db.user(it.userId) }
    }

    /** The caller; 401 without a valid token. */
    val me: User get() = user ?: fail(401, "登录已过期，请重新登录")

    fun requireReviewer(): User = me.also { if (!it.canReview) fail(403, "没有审核权限") }

    fun path(name: String): String = params.getValue(name)

    /** A query parameter; blank counts as absent. */
    fun q(name: String): String? = req.query[name]?.trim()?.takeIf { it.isNotEmpty() }
    fun qInt(name: String, default: Int): Int = q(name)?.toIntOrNull() ?: default

    val body: JsonObject by lazy { req.json() }
    fun str(name: String): String? = body.get(name)?.takeUnless { it.isJsonNull }?.let { if (it.isJsonPrimitive) it.asString else it.toString() }
    fun bool(name: String): Boolean? = body.get(name)?.takeUnless { it.isJsonNull }?.asBoolean
    fun int(name: String): Int? = body.get(name)?.takeUnless { it.isJsonNull }?.asInt
    fun long(name: String): Long? = body.get(name)?.takeUnless { it.isJsonNull }?.asLong
    fun strings(name: String): List<String> =
        body.get(name)?.takeIf { it.isJsonArray }?.asJsonArray?.map(JsonElement::getAsString).orEmpty()
    fun required(name: String, label: String): String = str(name)?.trim()?.takeIf { it.isNotEmpty() } ?: fail(400, "请填写$label")
}

/** A page cut from a full list. */
class Page<T>(val items: List<T>, val total: Int, val hasMore: Boolean, val page: Int, val totalPages: Int, val offset: Int, val limit: Int) {
    fun <R> map(f: (T) -> R) = Page(items.map(f), total, hasMore, page, totalPages, offset, limit)

    /** The paging keys most list answers carry. */
    fun fields(itemsKey: String = "items"): Array<Pair<String, Any?>> = arrayOf(
        itemsKey to items, "total" to total, "hasMore" to hasMore, "page" to page,
        "totalPages" to totalPages, "offset" to offset, "limit" to limit,
    )
}

fun <T> List<T>.pageByOffset(offset: Int, limit: Int): Page<T> {
    val l = limit.coerceIn(1, 100)
    val o = offset.coerceAtLeast(0)
    return Page(drop(o).take(l), size, o + l < size, o / l + 1, (size + l - 1) / l, o, l)
}

fun <T> List<T>.pageByNumber(page: Int, limit: Int): Page<T> {
    val l = limit.coerceIn(1, 100)
    return pageByOffset((page.coerceAtLeast(1) - 1) * l, l)
}

typealias Handler = Call.() -> Any?

/** Routes of one host. A route is public or needs a valid bearer token (401 otherwise). */
class Router {
    private class Route(val method: String, val regex: Regex, val names: List<String>, val public: Boolean, val handler: Handler)

    private val routes = mutableListOf<Route>()

    fun get(pattern: String, public: Boolean = false, handler: Handler) = add("GET", pattern, public, handler)
    fun post(pattern: String, public: Boolean = false, handler: Handler) = add("POST", pattern, public, handler)
    fun put(pattern: String, public: Boolean = false, handler: Handler) = add("PUT", pattern, public, handler)
    fun patch(pattern: String, public: Boolean = false, handler: Handler) = add("PATCH", pattern, public, handler)
    fun delete(pattern: String, public: Boolean = false, handler: Handler) = add("DELETE", pattern, public, handler)

    /** Literal segments win over {params} when two patterns match, so register order does not matter. */
    fun add(method: String, pattern: String, public: Boolean, handler: Handler) {
        val names = Regex("\\{(\\w+)}").findAll(pattern).map { it.groupValues[1] }.toList()
        val regex = Regex("^" + pattern.replace(Regex("\\{\\w+}"), "([^/]+)") + "/?$")
        routes += Route(method, regex, names, public, handler)
        routes.sortBy { r -> r.names.size }
    }

    fun handle(req: Request, db: Db): Response {
        val path = java.net.URLDecoder.decode(req.path.replace("+", "%2B"), "UTF-8")
        val matching = routes.filter { it.regex.matches(path) }
        val route = matching.firstOrNull { it.method == req.method || (req.method == "HEAD" && it.method == "GET") }
            ?: return if (matching.isEmpty()) error(404, "接口不存在：${req.path}") else error(405, "不支持的请求方法")
        val params = route.names.zip(route.regex.find(path)!!.groupValues.drop(1)).toMap()
        val call = Call(req, params, db)
        return try {
            if (!route.public && call.user == null) fail(401, "登录已过期，请重新登录")
            when (val result = call.(route.handler)()) {
                is Response -> result
                else -> Response.json(200, result)
            }
        } catch (e: ApiError) {
            Response.json(e.status, linkedMapOf("success" to false, "error" to e.message, "code" to e.code) + e.extra)
        }
    }

    private fun error(status: Int, message: String) = Response.json(status, obj("success" to false, "error" to message))
}
