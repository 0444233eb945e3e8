/*
 * Answers questions about binary AndroidManifest.xml data by walking it with the apksig
 * AndroidBinXmlParser: whether a queries element exists, whether the whole document parses, and
 * what the manifest element's package attribute holds. readManifestFromApk extracts the raw
 * manifest bytes from an APK so they can be passed to the ByteArray methods. Only containsQueries
 * turns parse errors into false; the other methods let parser exceptions propagate.
 */
package com.mz.game.packguard

import com.android.apksig.internal.apk.AndroidBinXmlParser
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.zip.ZipFile

object ManifestInspector {
    /**
     * Reads the whole file into memory before parsing.
     */
    fun containsQueries(file: File): Boolean = containsQueries(file.readBytes())

    fun containsQueries(data: ByteArray): Boolean =
        runCatching {
            val parser = AndroidBinXmlParser(ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN))
            var event = parser.eventType
            while (event != AndroidBinXmlParser.EVENT_END_DOCUMENT) {
                // Matches a queries element at any depth and returns on the first one found.
                if (event == AndroidBinXmlParser.EVENT_START_ELEMENT && parser.name == "queries") return@runCatching true
                event = parser.next()
            }
            false
        }.getOrDefault(false)

    /**
     * Acts purely as a validation step: it returns nothing and throws whatever the parser raises
     * on malformed data.
     */
    fun assertParseable(data: ByteArray) {
        val parser = AndroidBinXmlParser(ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN))
        var event = parser.eventType
        while (event != AndroidBinXmlParser.EVENT_END_DOCUMENT) {
            event = parser.next()
        }
    }

    fun readPackageName(data: ByteArray): String? {
        val parser = AndroidBinXmlParser(ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN))
        var event = parser.eventType
        while (event != AndroidBinXmlParser.EVENT_END_DOCUMENT) {
            if (event == AndroidBinXmlParser.EVENT_START_ELEMENT && parser.name == "manifest") {
                // If the manifest element has no package attribute, the scan continues and returns
                // null at the end of the document.
                for (i in 0 until parser.attributeCount) {
                    if (parser.getAttributeName(i) == "package") {
                        return parser.getAttributeStringValue(i)
                    }
                }
            }
            event = parser.next()
        }
        return null
    }

    /**
     * error() throws IllegalStateException when the entry is absent; use closes the ZipFile on
     * both paths.
     */
    fun readManifestFromApk(apk: File): ByteArray =
        ZipFile(apk).use { zip ->
            val entry =
                zip.getEntry("AndroidManifest.xml")
                    ?: error("APK 缺少 AndroidManifest.xml")
            zip.getInputStream(entry).use { it.readBytes() }
        }
}
