/*
 * Turns a "yyyy-MM-dd HH:mm:ss" timestamp in the device time zone into a Chinese relative label,
 * from seconds up to years ago.
 */
package com.mz.game.utils

import androidx.compose.runtime.Composable
import java.time.Duration
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

@Composable
fun FormatRelativeTime(timeStr: String): String {
    // 1. 定义时间格式（对应 yyyy-MM-dd HH:mm:ss）
    val formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
        .withZone(ZoneId.systemDefault()) // 设置时区为系统默认时区

    // 初始默认值，若解析失败可显示此文本
    var result = timeStr

    try {
        // 2. 将字符串解析为 Instant 类型
        val postTime = LocalDateTime.parse(timeStr, formatter)
            .atZone(ZoneId.systemDefault())
            .toInstant()
        val now = Instant.now()

        // 3. 计算发布时间距离现在的秒数
        val seconds = Duration.between(postTime, now).seconds

        // 4. 判断时间范围并拼接逻辑
        if (seconds >= 0) {
            // Buckets use fixed lengths (a week of 604800 s, a month of 30 days, a year of 365
            // days) with integer division; for example 90000 s gives 1 day and 1900000 s gives 3
            // weeks.
            result = when {
                seconds < 60 -> "${seconds}秒前"
                seconds < 3600 -> "${seconds / 60}分钟前"
                seconds < 86400 -> "${seconds / 3600}小时前"
                seconds < 604800 -> "${seconds / 86400}天前"
                seconds < 2592000 -> "${seconds / 604800}周前"
                seconds < 31536000 -> "${seconds / 2592000}个月前"
                else -> "${seconds / 31536000}年前"
            }
        }
    } catch (_: Exception) {
        // 如果字符串格式错误导致解析失败，默认显示原始字符串
    }

    // 返回结果
    return result
}
