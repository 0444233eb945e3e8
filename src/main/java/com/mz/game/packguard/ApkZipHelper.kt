/*
 * Copies entries into a ZipOutputStream, either passing an entry's bytes straight through from a
 * ZipInputStream or replacing them with a file's contents while keeping the source entry's
 * timestamp and extra data. A STORED entry must have its size, compressed size and CRC set before
 * putNextEntry. copyEntry takes these from the source entry, and writeFileEntry computes them from
 * the file, reading it once for the CRC and again to write it. For deflated entries the stream
 * fills these values in itself. zipIn must already be positioned on the entry, through
 * getNextEntry, before copyEntry runs.
 */
package com.mz.game.packguard

import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.util.zip.CRC32
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

object ApkZipHelper {
    /**
     * Buffer size used for every file read, both for CRC computation and for copying.
     */
    const val BUFFER_SIZE = 256 * 1024

    @Throws(IOException::class)
    fun copyEntry(zipIn: ZipInputStream, zipOut: ZipOutputStream, entry: ZipEntry) {
        // Size, compressed size and CRC are copied only for STORED entries, because recompressing
        // a deflated entry can produce a different compressed length than the source had.
        val outEntry = ZipEntry(entry.name).apply {
            time = entry.time
            method = entry.method
            if (entry.method == ZipEntry.STORED) {
                size = entry.size
                compressedSize = entry.compressedSize
                crc = entry.crc
            }
            extra = entry.extra
            comment = entry.comment
        }
        zipOut.putNextEntry(outEntry)
        // Reads only the current entry's uncompressed bytes, stopping at the entry boundary; the
        // output then compresses them according to outEntry.method.
        zipIn.copyTo(zipOut)
        zipOut.closeEntry()
    }

    @Throws(IOException::class)
    fun writeFileEntry(zipOut: ZipOutputStream, entryName: String, file: File, originalEntry: ZipEntry) {
        // Only originalEntry's method chooses the layout: STORED stays stored with metadata
        // derived from the file, and any other method is written as DEFLATED; the comment is not
        // carried over.
        val outEntry = ZipEntry(entryName).apply {
            time = originalEntry.time
            extra = originalEntry.extra
        }
        when (originalEntry.method) {
            ZipEntry.STORED -> applyStoredMetadata(outEntry, file)
            else -> outEntry.method = ZipEntry.DEFLATED
        }
        zipOut.putNextEntry(outEntry)
        // The file is read a second time here, after applyStoredMetadata's CRC pass for stored
        // entries.
        BufferedInputStream(FileInputStream(file), BUFFER_SIZE).use { input ->
            input.copyTo(zipOut)
        }
        zipOut.closeEntry()
    }

    @Throws(IOException::class)
    private fun applyStoredMetadata(entry: ZipEntry, file: File) {
        val crc = CRC32()
        BufferedInputStream(FileInputStream(file), BUFFER_SIZE).use { input ->
            val buffer = ByteArray(BUFFER_SIZE)
            while (true) {
                val n = input.read(buffer)
                if (n == -1) break
                crc.update(buffer, 0, n)
            }
        }
        entry.method = ZipEntry.STORED
        // Stored data is uncompressed, so both sizes equal the file length; if the file changes
        // before it is written, ZipOutputStream rejects the entry at closeEntry.
        entry.size = file.length()
        entry.compressedSize = file.length()
        entry.crc = crc.value
    }
}
