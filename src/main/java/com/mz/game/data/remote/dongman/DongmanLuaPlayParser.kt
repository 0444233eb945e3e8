/*
 * Resolves playback addresses by running a Lua script inside a LuaJ interpreter that has a reduced
 * standard library. parse builds fresh globals and installs host functions (device_info, toast,
 * httpGet, json, utils). It then runs the script's top level and calls the script's global parser
 * with the source URL. The script must answer "OK" with a JSON payload, which is turned into
 * PlayAddr entries. JSON crosses the Lua boundary through jsonToLua and luaToJava, and md5Hex and
 * aesCbc back the utils table while also being public.
 */
package com.mz.game.data.remote.dongman

import android.util.Base64
import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.mz.game.data.remote.MzOkHttp
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import okhttp3.Request
import org.luaj.vm2.Globals
import org.luaj.vm2.LoadState
import org.luaj.vm2.LuaTable
import org.luaj.vm2.LuaValue
import org.luaj.vm2.Varargs
import org.luaj.vm2.compiler.LuaC
import org.luaj.vm2.lib.Bit32Lib
import org.luaj.vm2.lib.CoroutineLib
import org.luaj.vm2.lib.OneArgFunction
import org.luaj.vm2.lib.PackageLib
import org.luaj.vm2.lib.StringLib
import org.luaj.vm2.lib.TableLib
import org.luaj.vm2.lib.TwoArgFunction
import org.luaj.vm2.lib.VarArgFunction
import org.luaj.vm2.lib.jse.JseBaseLib
import org.luaj.vm2.lib.jse.JseMathLib
import org.luaj.vm2.lib.jse.JseOsLib

object DongmanLuaPlayParser {

    private const val TAG = "DongmanLuaPlay"
    private val gson = Gson()

    /**
     * Hosts are installed before the chunk runs because top-level script code may already call
     * them. Running the chunk only defines parser, so parser is looked up afterwards. Blank input
     * throws IllegalArgumentException, and script failures throw IllegalStateException.
     */
    fun parse(script: String, sourceUrl: String): List<DongmanPlayResolve.PlayAddr> {
        val body = script.trim()
        if (body.isEmpty()) throw IllegalArgumentException("empty parse script")
        if (sourceUrl.isBlank()) throw IllegalArgumentException("empty source url")
        val g: Globals = scriptGlobals()
        installHosts(g, body)
        g.load(body, "dongman_parse").call()
        val parser = g.get("parser")
        if (parser.isnil()) {
            throw IllegalStateException("parse script missing parser()")
        }
        // parser is expected to return (status, payload). Any status other than "OK", compared
        // case-insensitively, is a failure, and the second value then becomes the message, falling
        // back to the status text.
        val res = parser.invoke(LuaValue.valueOf(sourceUrl))
        val status = res.arg1().optjstring("")
        if (!status.equals("OK", true)) {
            val msg = res.arg(2).optjstring(status)
            throw IllegalStateException("lua parser failed: $msg")
        }
        val payload = res.arg(2).optjstring("")
        if (payload.isBlank()) throw IllegalStateException("lua parser empty payload")
        return decodePlayAddrs(payload)
    }

    /**
     * A new Globals is built on every parse, so nothing a script defines survives into the next
     * call.
     */
    private fun scriptGlobals(): Globals {
        val g = Globals()
        g.load(JseBaseLib())
        g.load(PackageLib())
        g.load(Bit32Lib())
        g.load(TableLib())
        g.load(StringLib())
        g.load(CoroutineLib())
        g.load(JseMathLib())
        g.load(JseOsLib())
        LoadState.install(g)
        LuaC.install(g)
        // dofile, loadfile and package.loadlib are cleared so no global name reaches them.
        g.set("dofile", LuaValue.NIL)
        g.set("loadfile", LuaValue.NIL)
        val pkg = g.get("package")
        pkg.set("loadlib", LuaValue.NIL)
        // Only the first searcher, which in LuaJ's PackageLib is the preload searcher, is kept.
        // require can therefore resolve only entries already placed in package.preload.
        val preload = pkg.get("searchers").get(1)
        pkg.set("searchers", LuaTable().apply { set(1, preload) })
        val os = g.get("os")
        // These os entries are nulled, leaving the clock and time functions of JseOsLib in place.
        listOf("execute", "exit", "remove", "rename", "tmpname", "getenv").forEach {
            os.set(it, LuaValue.NIL)
        }
        return g
    }

    private fun installHosts(g: Globals, script: String) {
        val version = pickAllowedAndroidVersion(script)
        g.set("device_info", LuaTable().apply {
            set("platform", "Android")
            set("app_version", version)
            set("player", "mobile")
        })
        // The toast hosts only log their first argument; the second is accepted and ignored.
        g.set("toast", object : TwoArgFunction() {
            override fun call(arg1: LuaValue, arg2: LuaValue): LuaValue {
                Log.i(TAG, "toast: ${arg1.optjstring("")}")
                return NIL
            }
        })
        g.set("httpGet", HttpGetFunction())
        g.set("json", LuaTable().apply {
            set("decode", JsonDecodeFunction())
            set("encode", JsonEncodeFunction())
        })
        g.set("utils", LuaTable().apply {
            set("md5", object : OneArgFunction() {
                override fun call(arg: LuaValue): LuaValue =
                    LuaValue.valueOf(md5Hex(arg.optjstring("")))
            })
            set("to_lower", object : OneArgFunction() {
                override fun call(arg: LuaValue): LuaValue =
                    LuaValue.valueOf(arg.optjstring("").lowercase())
            })
            set("timestamp", object : VarArgFunction() {
                // Returns whole seconds as a string, for example 12345678 ms gives "12345".
                override fun invoke(args: Varargs): Varargs =
                    LuaValue.valueOf((System.currentTimeMillis() / 1000L).toString())
            })
            set("base64_encode", object : OneArgFunction() {
                // Each char of the Lua string becomes one ISO-8859-1 byte before Base64 encoding
                // without line breaks.
                override fun call(arg: LuaValue): LuaValue =
                    LuaValue.valueOf(
                        Base64.encodeToString(
                            arg.optjstring("").toByteArray(StandardCharsets.ISO_8859_1),
                            Base64.NO_WRAP
                        )
                    )
            })
            set("aes128cbc_encrypt", object : VarArgFunction() {
                override fun invoke(args: Varargs): Varargs {
                    val key = args.arg(1).checkjstring()
                    val iv = args.arg(2).checkjstring()
                    val data = args.arg(3).checkjstring()
                    return LuaValue.valueOf(aesCbc(key, iv, data, encrypt = true))
                }
            })
            set("aes128cbc_decrypt", object : VarArgFunction() {
                override fun invoke(args: Varargs): Varargs {
                    val key = args.arg(1).checkjstring()
                    val iv = args.arg(2).checkjstring()
                    val b64 = args.arg(3).checkjstring()
                    return LuaValue.valueOf(aesCbc(key, iv, b64, encrypt = false))
                }
            })
            set("toast_ex", object : TwoArgFunction() {
                override fun call(arg1: LuaValue, arg2: LuaValue): LuaValue {
                    Log.i(TAG, "toast_ex: ${arg1.optjstring("")}")
                    return NIL
                }
            })
        })
        // The clock is masked to its low 31 bits so toInt stays non-negative. A failure while
        // seeding is swallowed so setup still completes.
        runCatching {
            g.get("math").get("randomseed").call(
                LuaValue.valueOf((System.currentTimeMillis() and 0x7fffffffL).toInt())
            )
        }
    }

    /**
     * Scans the script text itself rather than Lua state. The block runs only up to the first
     * closing brace, and the last ["x"] = true key wins. For example, ALLOWED_ANDROID_VERSIONS = {
     * ["1.0.1"] = true, ["1.0.2"] = true } yields "1.0.2". With no block or no keys, the fixed
     * fallback is used.
     */
    private fun pickAllowedAndroidVersion(script: String): String {
        val block = Regex(
            "ALLOWED_ANDROID_VERSIONS\\s*=\\s*\\{(.*?)\\}",
            setOf(RegexOption.DOT_MATCHES_ALL, RegexOption.IGNORE_CASE)
        ).find(script)?.groupValues?.getOrNull(1).orEmpty()
        val versions = Regex("\\[\"([^\"]+)\"\\]\\s*=\\s*true")
            .findAll(block)
            .map { it.groupValues[1] }
            .toList()
        return versions.lastOrNull()?.takeIf { it.isNotBlank() } ?: "1.0.0.8"
    }

    /**
     * Whole numbers inside Int range become Lua integers, so 3.0 maps to 3. Values such as 2.5 or
     * 3e10 stay doubles. Arrays become 1-based tables, and JSON null, or a null inside an object,
     * becomes nil.
     */
    private fun jsonToLua(el: JsonElement): LuaValue {
        if (el.isJsonNull) return LuaValue.NIL
        if (el.isJsonPrimitive) {
            val p = el.asJsonPrimitive
            return when {
                p.isBoolean -> LuaValue.valueOf(p.asBoolean)
                p.isNumber -> {
                    val d = p.asDouble
                    if (d % 1.0 == 0.0 && d in Int.MIN_VALUE.toDouble()..Int.MAX_VALUE.toDouble()) {
                        LuaValue.valueOf(d.toInt())
                    } else {
                        LuaValue.valueOf(d)
                    }
                }
                else -> LuaValue.valueOf(p.asString)
            }
        }
        if (el.isJsonArray) {
            val t = LuaTable()
            el.asJsonArray.forEachIndexed { i, child ->
                t.set(i + 1, jsonToLua(child))
            }
            return t
        }
        if (el.isJsonObject) {
            val t = LuaTable()
            el.asJsonObject.entrySet().forEach { (k, v) ->
                t.set(k, jsonToLua(v))
            }
            return t
        }
        return LuaValue.NIL
    }

    private fun luaToJava(v: LuaValue): Any? {
        if (v.isnil()) return null
        if (v.isboolean()) return v.toboolean()
        if (v.isint()) return v.toint()
        if (v.islong()) return v.tolong()
        if (v.isnumber()) return v.todouble()
        if (v.isstring()) return v.tojstring()
        // The array part is read from index 1 until the first nil. A table then turns into a map,
        // keyed by tojstring of every key, only when some key is a string that does not parse as a
        // number. So {"a","b"} encodes as ["a","b"], while {"a", k="v"} encodes as
        // {"1":"a","k":"v"}.
        if (v.istable()) {
            val t = v.checktable()
            val arr = mutableListOf<Any?>()
            var i = 1
            while (true) {
                val key = t.get(i)
                if (key.isnil()) break
                arr.add(luaToJava(key))
                i++
            }
            // Only a table with a non-numeric string key is encoded as an object.
            var probe: LuaValue = LuaValue.NIL
            while (true) {
                probe = t.next(probe).arg1()
                if (probe.isnil()) return arr
                if (probe.isstring() && !probe.isnumber()) break
            }
            val map = linkedMapOf<String, Any?>()
            var k: LuaValue = LuaValue.NIL
            while (true) {
                val next = t.next(k)
                k = next.arg1()
                if (k.isnil()) break
                map[k.tojstring()] = luaToJava(next.arg(2))
            }
            return map
        }
        return v.tojstring()
    }

    /**
     * Accepts either an array or a single object with a url field. Non-object items and entries
     * with blank urls are skipped, and a blank name becomes "default". Malformed JSON makes
     * JsonParser throw.
     */
    private fun decodePlayAddrs(payload: String): List<DongmanPlayResolve.PlayAddr> {
        val el = JsonParser.parseString(payload)
        val arr = when {
            el.isJsonArray -> el.asJsonArray
            el.isJsonObject && el.asJsonObject.has("url") -> JsonArray().apply { add(el) }
            else -> throw IllegalStateException("unexpected lua payload")
        }
        val out = ArrayList<DongmanPlayResolve.PlayAddr>()
        for (item in arr) {
            if (!item.isJsonObject) continue
            val o = item.asJsonObject
            val url = o.getPrimitiveString("url").trim()
            if (url.isEmpty()) continue
            val name = o.getPrimitiveString("name").trim().ifEmpty { "default" }
            out.add(DongmanPlayResolve.PlayAddr(name, url, mapOf("User-Agent" to "")))
        }
        return out
    }

    /**
     * Missing or non-primitive fields read as an empty string. A number field yields its text
     * form.
     */
    private fun JsonObject.getPrimitiveString(key: String): String =
        get(key)?.takeIf { it.isJsonPrimitive }?.asString.orEmpty()

    /**
     * Digests the UTF-8 bytes and renders each byte as two lowercase hex digits, giving 32
     * characters.
     */
    fun md5Hex(input: String): String {
        val md = MessageDigest.getInstance("MD5")
        val bytes = md.digest(input.toByteArray(StandardCharsets.UTF_8))
        return bytes.joinToString("") { "%02x".format(it) }
    }

    /**
     * Key and IV are the UTF-8 bytes of the given strings. Cipher.init rejects a key that is not
     * 16, 24 or 32 bytes and an IV that is not 16 bytes. Encryption returns unwrapped Base64, and
     * decryption expects Base64 input and returns UTF-8 text.
     */
    fun aesCbc(key: String, iv: String, data: String, encrypt: Boolean): String {
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        val mode = if (encrypt) Cipher.ENCRYPT_MODE else Cipher.DECRYPT_MODE
        val skey = SecretKeySpec(key.toByteArray(StandardCharsets.UTF_8), "AES")
        val ivSpec = IvParameterSpec(iv.toByteArray(StandardCharsets.UTF_8))
        cipher.init(mode, skey, ivSpec)
        return if (encrypt) {
            val out = cipher.doFinal(data.toByteArray(StandardCharsets.UTF_8))
            Base64.encodeToString(out, Base64.NO_WRAP)
        } else {
            val raw = Base64.decode(data, Base64.DEFAULT)
            String(cipher.doFinal(raw), StandardCharsets.UTF_8)
        }
    }

    /**
     * On success returns (value, length + 1, nil), that is the value plus the position just past
     * the input. Any parse error instead returns (nil, nil, message).
     */
    private class JsonDecodeFunction : VarArgFunction() {
        override fun invoke(args: Varargs): Varargs {
            val s = args.arg1().optjstring("")
            return try {
                val el = JsonParser.parseString(s)
                LuaValue.varargsOf(
                    jsonToLua(el),
                    LuaValue.valueOf(s.length + 1),
                    NIL
                )
            } catch (e: Exception) {
                LuaValue.varargsOf(NIL, NIL, LuaValue.valueOf(e.message ?: "json error"))
            }
        }
    }

    private class JsonEncodeFunction : OneArgFunction() {
        override fun call(arg: LuaValue): LuaValue =
            LuaValue.valueOf(gson.toJson(luaToJava(arg)))
    }

    /**
     * The base client connects within 15 s and reads within 20 s. It is shared by every call on
     * one instance.
     */
    private class HttpGetFunction : TwoArgFunction() {
        private val http = MzOkHttp.baseBuilder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .build()

        override fun call(arg1: LuaValue, arg2: LuaValue): LuaValue {
            val url = arg1.checkjstring()
            var timeoutSec = 10
            val headers = linkedMapOf<String, String>()
            if (arg2.istable()) {
                val t = arg2.checktable()
                // A numeric timeout is clamped to 3..60 seconds, so 100 becomes 60 and 1 becomes
                // 3.
                t.get("timeout").takeIf { it.isnumber() }?.let { timeoutSec = it.toint().coerceIn(3, 60) }
                val hdr = t.get("header")
                if (hdr.istable()) {
                    var k = NIL
                    while (true) {
                        val next = hdr.next(k)
                        k = next.arg1()
                        if (k.isnil()) break
                        headers[k.tojstring()] = next.arg(2).optjstring("")
                    }
                }
            }
            // The default of 10 keeps the base client and its 15/20 s limits. Any other value
            // builds a derived client that uses that value for both limits.
            val client = if (timeoutSec == 10) {
                http
            } else {
                http.newBuilder()
                    .connectTimeout(timeoutSec.toLong(), TimeUnit.SECONDS)
                    .readTimeout(timeoutSec.toLong(), TimeUnit.SECONDS)
                    .build()
            }
            val req = Request.Builder().url(url).get().apply {
                headers.forEach { (k, v) -> header(k, v) }
            }.build()
            // The call runs synchronously on the calling thread, and use closes the response. The
            // body is read first; a non-2xx status then raises a Lua error such as "httpGet HTTP
            // 404" instead of returning that body.
            return client.newCall(req).execute().use { resp ->
                val body = resp.body?.string().orEmpty()
                if (!resp.isSuccessful) LuaValue.error("httpGet HTTP ${resp.code}")
                LuaValue.valueOf(body)
            }
        }
    }
}
