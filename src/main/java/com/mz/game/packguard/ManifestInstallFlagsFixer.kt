/*
 * Detects and clears the testOnly and debuggable boolean attributes in binary AndroidManifest.xml
 * data. The check methods parse with AndroidBinXmlParser and look only at the first application
 * element. patch instead walks the raw little-endian chunks itself: it first locates the
 * resource-id map, then scans every start-element chunk and zeroes any boolean attribute whose
 * name resolves to one of those ids. Bytes are overwritten in a copy, so the length and all chunk
 * offsets stay the same, and disableInstallBlockingFlags writes the file only when something
 * changed.
 */
package com.mz.game.packguard

import com.android.apksig.internal.apk.AndroidBinXmlParser
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * 将二进制 AndroidManifest.xml 中会阻止安装的布尔属性（testOnly / debuggable）置为 false。
 */
object ManifestInstallFlagsFixer {
    fun disableInstallBlockingFlags(file: File): Boolean {
        val data = file.readBytes()
        val patched = patch(data)
        // patch returns its input unchanged when nothing was cleared, so the file is left
        // untouched and false tells the caller no flag was set.
        if (patched.contentEquals(data)) return false
        file.writeBytes(patched)
        return true
    }

    /**
     * Only the testOnly resource id counts, matching INSTALL_BLOCKING_ATTRS below.
     */
    fun isTestOnlyEnabled(data: ByteArray): Boolean =
        hasBooleanAttr(data, android.R.attr.testOnly, true)

    fun isDebuggableEnabled(data: ByteArray): Boolean =
        hasBooleanAttr(data, android.R.attr.debuggable, true)

    /**
     * Returns false when parsing fails, when there is no application element, or when the
     * attribute is absent; it inspects only the first application element.
     */
    private fun hasBooleanAttr(
        data: ByteArray,
        attrId: Int,
        expected: Boolean,
    ): Boolean =
        runCatching {
            val parser = AndroidBinXmlParser(ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN))
            var event = parser.eventType
            while (event != AndroidBinXmlParser.EVENT_END_DOCUMENT) {
                if (event == AndroidBinXmlParser.EVENT_START_ELEMENT && parser.name == "application") {
                    for (i in 0 until parser.attributeCount) {
                        if (parser.getAttributeNameResourceId(i) == attrId) {
                            return@runCatching parser.getAttributeBooleanValue(i) == expected
                        }
                    }
                    return@runCatching false
                }
                event = parser.next()
            }
            false
        }.getOrDefault(false)

    private fun patch(data: ByteArray): ByteArray {
        val resourceMap = parseResourceMap(data) ?: return data
        val out = data.copyOf()
        // Offset 8 skips the document's own 8-byte chunk header; each chunk then starts with type
        // u16, header size u16 and total size u32.
        var offset = 8
        var changed = false
        while (offset + 8 <= out.size) {
            val type = u16(out, offset)
            val headerSize = u16(out, offset + 2)
            val chunkSize = u32(out, offset + 4)
            // Stops at a truncated or undersized chunk instead of reading past the end; changes
            // already made to earlier chunks are kept.
            if (chunkSize < 8 || offset + chunkSize > out.size) break
            // Every start element is patched, not only application; headerSize >= 16 requires the
            // 8-byte chunk header plus line number and comment fields.
            if (type == RES_XML_START_ELEMENT && headerSize >= 16 && patchBooleanAttributes(out, offset, headerSize, resourceMap)) {
                changed = true
            }
            offset += chunkSize
        }
        return if (changed) out else data
    }

    private fun parseResourceMap(data: ByteArray): IntArray? {
        var offset = 8
        while (offset + 8 <= data.size) {
            val type = u16(data, offset)
            val chunkSize = u32(data, offset + 4)
            if (chunkSize < 8 || offset + chunkSize > data.size) break
            if (type == RES_XML_RESOURCE_MAP) {
                // Resource ids follow the fixed 8-byte chunk header.
                val count = (chunkSize - 8) / 4
                // Entry i holds the resource id for string-pool index i, which is how an
                // attribute's name index is resolved later.
                val map = IntArray(count) { i -> u32(data, offset + 8 + i * 4) }
                return map
            }
            offset += chunkSize
        }
        return null
    }

    private fun patchBooleanAttributes(
        data: ByteArray,
        chunkStart: Int,
        headerSize: Int,
        resourceMap: IntArray,
    ): Boolean {
        // The attribute extension follows the node header: namespace and name (4 bytes each), then
        // attributeStart, attributeSize and attributeCount as u16 at +8, +10 and +12, 20 bytes in
        // total.
        val extStart = chunkStart + headerSize
        if (extStart + 20 > data.size) return false
        val attrStart = u16(data, extStart + 8)
        val attrSize = u16(data, extStart + 10)
        val attrCount = u16(data, extStart + 12)
        if (attrSize <= 0 || attrCount <= 0) return false
        // attributeStart is relative to extStart; with start 20, size 20 and count 3, the records
        // sit at extStart + 20, + 40 and + 60.
        var attrOffset = extStart + attrStart
        var dirty = false
        repeat(attrCount) {
            // Once a record would run past the end, attrOffset stops advancing, so every later
            // iteration also does nothing.
            if (attrOffset + 20 > data.size) return@repeat
            val nameIndex = u32(data, attrOffset + 4)
            // Name indexes beyond the map, and negative ones from u32 wrapping, give null and are
            // skipped.
            val attrId = resourceMap.getOrNull(nameIndex)
            if (attrId != null && attrId in INSTALL_BLOCKING_ATTRS) {
                // Each 20-byte record holds namespace, name and raw value (4 bytes each), then a
                // typed value whose type byte is at +15 and whose data is at +16.
                val valueType = data[attrOffset + 15].toInt() and 0xFF
                if (valueType == TYPE_INT_BOOLEAN) {
                    val dataOffset = attrOffset + 16
                    // Any nonzero data counts as true, so a value is rewritten only when it is not
                    // already 0, which keeps dirty accurate.
                    if (u32(data, dataOffset) != 0) {
                        putU32(data, dataOffset, 0)
                        dirty = true
                    }
                }
            }
            attrOffset += attrSize
        }
        return dirty
    }

    /**
     * Little-endian reads, matching binary XML; u32 values of 2^31 or more come back negative, and
     * the chunkSize < 8 checks reject them.
     */
    private fun u16(data: ByteArray, offset: Int): Int =
        (data[offset].toInt() and 0xFF) or ((data[offset + 1].toInt() and 0xFF) shl 8)

    private fun u32(data: ByteArray, offset: Int): Int =
        (data[offset].toInt() and 0xFF) or
            ((data[offset + 1].toInt() and 0xFF) shl 8) or
            ((data[offset + 2].toInt() and 0xFF) shl 16) or
            ((data[offset + 3].toInt() and 0xFF) shl 24)

    private fun putU32(data: ByteArray, offset: Int, value: Int) {
        data[offset] = (value and 0xFF).toByte()
        data[offset + 1] = ((value shr 8) and 0xFF).toByte()
        data[offset + 2] = ((value shr 16) and 0xFF).toByte()
        data[offset + 3] = ((value shr 24) and 0xFF).toByte()
    }

    private const val RES_XML_START_ELEMENT = 0x0102
    private const val RES_XML_RESOURCE_MAP = 0x0180
    /**
     * Typed-value code for booleans; values of any other type, such as resource references, are
     * left alone.
     */
    private const val TYPE_INT_BOOLEAN = 0x12
    private val ATTR_TEST_ONLY = android.R.attr.testOnly
    private val ATTR_DEBUGGABLE = android.R.attr.debuggable
    private val INSTALL_BLOCKING_ATTRS = intArrayOf(ATTR_TEST_ONLY, ATTR_DEBUGGABLE)
}
