package com.mz.game.packguard

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * 修改二进制 AndroidManifest.xml 的包名：manifest 的 package、应用自己声明的权限名与 provider authority 中的
 * 旧包名前缀换成新包名；以「.」开头的组件类名补全为旧包名下的完整类名（类仍在旧包名下）。
 * Only the string pool is rebuilt; attributes keep their string indices, so the other chunks are
 * copied unchanged.
 */
object ManifestPackageRenamer {
    private const val RES_STRING_POOL = 0x0001
    private const val RES_XML_START_ELEMENT = 0x0102
    private const val UTF8_FLAG = 0x100
    private val COMPONENTS = setOf("application", "activity", "activity-alias", "service", "receiver", "provider")

    fun rename(data: ByteArray, oldPackage: String, newPackage: String): ByteArray {
        val buf = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN)
        val poolStart = buf.getShort(2).toInt() and 0xFFFF
        require(buf.getShort(poolStart).toInt() and 0xFFFF == RES_STRING_POOL) { "清单缺少字符串池" }
        val poolSize = buf.getInt(poolStart + 4)
        val strings = readStrings(buf, poolStart).toMutableList()

        fun prefixed(value: String) =
            if (value == oldPackage || value.startsWith("$oldPackage.")) newPackage + value.removePrefix(oldPackage) else value
        var offset = poolStart + poolSize
        while (offset + 8 <= data.size) {
            val type = buf.getShort(offset).toInt() and 0xFFFF
            val headerSize = buf.getShort(offset + 2).toInt() and 0xFFFF
            val chunkSize = buf.getInt(offset + 4)
            if (chunkSize < 8) break
            if (type == RES_XML_START_ELEMENT) {
                val ext = offset + headerSize
                val element = strings.getOrNull(buf.getInt(ext + 4)).orEmpty()
                val attrStart = buf.getShort(ext + 8).toInt() and 0xFFFF
                val attrSize = buf.getShort(ext + 10).toInt() and 0xFFFF
                val attrCount = buf.getShort(ext + 12).toInt() and 0xFFFF
                for (i in 0 until attrCount) {
                    val attr = ext + attrStart + i * attrSize
                    val name = strings.getOrNull(buf.getInt(attr + 4)).orEmpty()
                    val valueIndex = buf.getInt(attr + 8)
                    val value = strings.getOrNull(valueIndex) ?: continue
                    strings[valueIndex] = when {
                        element == "manifest" && name == "package" -> prefixed(value)
                        element == "provider" && name == "authorities" -> value.split(';').joinToString(";") { prefixed(it) }
                        element == "permission" && name == "name" -> prefixed(value)
                        element == "uses-permission" && name == "name" -> prefixed(value)
                        element in COMPONENTS && name == "name" && value.startsWith(".") -> oldPackage + value
                        else -> value
                    }
                }
            }
            offset += chunkSize
        }

        val pool = writePool(buf, poolStart, strings)
        val out = ByteArrayOutputStream()
        out.write(data, 0, poolStart)
        out.write(pool)
        out.write(data, poolStart + poolSize, data.size - poolStart - poolSize)
        return ByteBuffer.wrap(out.toByteArray()).order(ByteOrder.LITTLE_ENDIAN)
            .also { it.putInt(4, it.capacity()) }
            .array()
    }

    private fun readStrings(buf: ByteBuffer, pool: Int): List<String> {
        val count = buf.getInt(pool + 8)
        val utf8 = buf.getInt(pool + 16) and UTF8_FLAG != 0
        val stringsStart = pool + buf.getInt(pool + 20)
        val headerSize = buf.getShort(pool + 2).toInt() and 0xFFFF
        return List(count) { i ->
            var at = stringsStart + buf.getInt(pool + headerSize + i * 4)
            if (utf8) {
                at += if (buf.get(at).toInt() and 0x80 != 0) 2 else 1
                var length = buf.get(at).toInt() and 0xFF
                if (length and 0x80 != 0) {
                    length = ((length and 0x7F) shl 8) or (buf.get(at + 1).toInt() and 0xFF)
                    at += 2
                } else {
                    at += 1
                }
                String(buf.array(), at, length, Charsets.UTF_8)
            } else {
                var length = buf.getShort(at).toInt() and 0xFFFF
                if (length and 0x8000 != 0) {
                    length = ((length and 0x7FFF) shl 16) or (buf.getShort(at + 2).toInt() and 0xFFFF)
                    at += 4
                } else {
                    at += 2
                }
                String(buf.array(), at, length * 2, Charsets.UTF_16LE)
            }
        }
    }

    /** The pool again with [strings]; flags and styles (whose offsets are relative) are kept. */
    private fun writePool(buf: ByteBuffer, pool: Int, strings: List<String>): ByteArray {
        val headerSize = buf.getShort(pool + 2).toInt() and 0xFFFF
        val size = buf.getInt(pool + 4)
        val styleCount = buf.getInt(pool + 12)
        val flags = buf.getInt(pool + 16)
        val stylesStart = buf.getInt(pool + 24)
        val utf8 = flags and UTF8_FLAG != 0

        val data = ByteArrayOutputStream()
        val offsets = strings.map { value ->
            val start = data.size()
            if (utf8) {
                val bytes = value.toByteArray(Charsets.UTF_8)
                writeUtf8Length(data, value.length)
                writeUtf8Length(data, bytes.size)
                data.write(bytes)
                data.write(0)
            } else {
                val chars = value.length
                if (chars > 0x7FFF) {
                    writeU16(data, 0x8000 or (chars ushr 16))
                    writeU16(data, chars and 0xFFFF)
                } else {
                    writeU16(data, chars)
                }
                data.write(value.toByteArray(Charsets.UTF_16LE))
                writeU16(data, 0)
            }
            start
        }
        while (data.size() % 4 != 0) data.write(0)

        val styleOffsetsAt = pool + headerSize + strings.size * 4
        val styleOffsets = buf.array().copyOfRange(styleOffsetsAt, styleOffsetsAt + styleCount * 4)
        val styles = if (styleCount > 0) buf.array().copyOfRange(pool + stylesStart, pool + size) else ByteArray(0)
        val newStringsStart = headerSize + strings.size * 4 + styleOffsets.size
        val total = newStringsStart + data.size() + styles.size

        val out = ByteBuffer.allocate(total).order(ByteOrder.LITTLE_ENDIAN)
        out.put(buf.array(), pool, headerSize)
        out.putInt(4, total)
        out.putInt(8, strings.size)
        out.putInt(20, newStringsStart)
        out.putInt(24, if (styleCount > 0) newStringsStart + data.size() else 0)
        out.position(headerSize)
        offsets.forEach { out.putInt(it) }
        out.put(styleOffsets)
        out.put(data.toByteArray())
        out.put(styles)
        return out.array()
    }

    private fun writeUtf8Length(out: ByteArrayOutputStream, length: Int) {
        if (length > 0x7F) out.write(0x80 or (length shr 8))
        out.write(length and 0xFF)
    }

    private fun writeU16(out: ByteArrayOutputStream, value: Int) {
        out.write(value and 0xFF)
        out.write((value shr 8) and 0xFF)
    }
}
