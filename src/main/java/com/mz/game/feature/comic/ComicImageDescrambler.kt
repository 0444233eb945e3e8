package com.mz.game.feature.comic

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Rect
import java.util.zip.CRC32

/**
 * 还原源站打乱的漫画页。
 *
 * 本项目自己的方案（备用服务端与之共用）：章节 id 不小于 `scrambleId`（且后者大于 0）的页，被横切成
 * N 条后倒序排列；N = 2 + CRC32(`"<章节 id>/<alt>"`) mod 5。其余页原样解码。
 */
object ComicImageDescrambler {

    fun decodeAndDescramble(
        imageBytes: ByteArray,
        imageUrl: String,
        readId: Long,
        scrambleId: Long,
        alt: String,
    ): Bitmap {
        val source = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)
            ?: error("图片解码失败")
        val stripes = stripeCount(readId, scrambleId, alt)
        if (stripes <= 1 || source.height < stripes) return source
        val out = Bitmap.createBitmap(source.width, source.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)
        val height = source.height
        val base = height / stripes
        val rest = height % stripes
        // Scrambled stripe i (from the top) holds original stripe stripes-1-i; the first original
        // stripe also carries the remainder rows, so it is the last and tallest scrambled one.
        var srcTop = 0
        for (i in 0 until stripes) {
            val original = stripes - 1 - i
            val h = base + if (original == 0) rest else 0
            val dstTop = if (original == 0) 0 else rest + original * base
            canvas.drawBitmap(
                source,
                Rect(0, srcTop, source.width, srcTop + h),
                Rect(0, dstTop, source.width, dstTop + h),
                null,
            )
            srcTop += h
        }
        source.recycle()
        return out
    }

    /** 不打乱的页返回 1。 */
    fun stripeCount(readId: Long, scrambleId: Long, alt: String): Int {
        if (scrambleId <= 0L || readId < scrambleId) return 1
        val crc = CRC32().apply { update("$readId/$alt".toByteArray(Charsets.UTF_8)) }.value
        return 2 + (crc % 5).toInt()
    }
}
