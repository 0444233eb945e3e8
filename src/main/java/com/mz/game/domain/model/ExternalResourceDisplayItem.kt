/*
 * Converts the two remote resource DTO shapes, a list entry and a full detail, into one flat
 * display model for the UI. The companion factories copy fields across, replacing null scores,
 * text and lists with zero, empty strings or empty lists. Both factories pass the raw byte size
 * and publish time through the private formatters. The detail path also fills the publisher,
 * version and ordered screenshots, which stay empty when built from a list entry.
 * softwareIdForDownload joins the source and resource ids so one value can identify the resource
 * across sources.
 */
package com.mz.game.domain.model

import com.mz.game.data.remote.dto.ExternalResourceDetailDto
import com.mz.game.data.remote.dto.ExternalResourceListItemDto
import java.util.Locale

/**
 * 外部数据源在详情页/Tab 中的展示模型。
 *
 * 特点：
 * - 不直接依赖 SoftwareEntity/GameEntity
 * - 只携带 UI 需要的字段
 */
data class ExternalResourceDisplayItem(
    val id: String,
    val sourceId: String,
    val name: String,
    val rating: Float = 0f,
    val ratingCount: Int = 0,
    val downloadCount: Int = 0,
    val packageSize: String = "",
    val fileSizeBytes: Long = 0L,
    val publishDate: String = "",
    val intro: String = "",
    val summary: String = "",
    val uploaderName: String = "",
    val uploaderAvatarUrl: String = "",
    val iconUrl: String? = null,
    val previewUrls: List<String> = emptyList(),
    val tags: List<String> = emptyList(),
    val platformLabel: String = "",
    val packageFileName: String = "",
    val versionName: String = ""
) {
    /** 供下载/安装逻辑使用的标识：sourceId:id */
    val softwareIdForDownload: String get() = "$sourceId:$id"

    companion object {
        /**
         * The list DTO has no description, publisher, screenshots or version. intro and summary
         * therefore both come from summary, and the single cover media URL, if present, becomes
         * the only preview.
         */
        fun fromListItem(sourceId: String, dto: ExternalResourceListItemDto): ExternalResourceDisplayItem {
            val id = dto.id.toString()
            return ExternalResourceDisplayItem(
                id = id,
                sourceId = sourceId,
                name = dto.title,
                rating = dto.avgScore?.toFloat() ?: 0f,
                ratingCount = dto.reviewCount,
                downloadCount = dto.downloadCount,
                packageSize = formatBytes(dto.fileSizeBytes),
                fileSizeBytes = dto.fileSizeBytes,
                publishDate = formatDate(dto.publishedAt),
                intro = dto.summary ?: "",
                summary = dto.summary ?: "",
                iconUrl = dto.iconUrl,
                previewUrls = listOfNotNull(dto.coverMediaUrl),
                tags = dto.tags?.map { it.name } ?: emptyList(),
                platformLabel = dto.platform ?: ""
            )
        }

        /**
         * Called when the detail DTO is available. It fills every field fromListItem fills, plus
         * uploader, version and screenshot previews. packageFileName is left empty by both
         * factories.
         */
        fun fromDetail(sourceId: String, dto: ExternalResourceDetailDto): ExternalResourceDisplayItem {
            // Keeps only assets whose type is exactly "screenshot", ordered by sortOrder, and
            // drops entries with no URL. A null asset list gives no previews.
            val screenshotUrls = dto.assets
                ?.filter { it.assetType == "screenshot" }
                ?.sortedBy { it.sortOrder }
                ?.mapNotNull { it.assetUrl }
                ?: emptyList()

            val id = dto.id.toString()
            // For intro, a null or blank description falls back to summary, then to an empty
            // string.
            return ExternalResourceDisplayItem(
                id = id,
                sourceId = sourceId,
                name = dto.title,
                rating = dto.avgScore?.toFloat() ?: 0f,
                ratingCount = dto.reviewCount,
                downloadCount = dto.downloadCount,
                packageSize = formatBytes(dto.fileSizeBytes),
                fileSizeBytes = dto.fileSizeBytes,
                publishDate = formatDate(dto.publishedAt),
                intro = dto.description?.takeIf { it.isNotBlank() } ?: dto.summary ?: "",
                summary = dto.summary ?: "",
                uploaderName = dto.publisherNickname ?: "",
                uploaderAvatarUrl = dto.publisherAvatar ?: "",
                iconUrl = dto.iconUrl,
                previewUrls = screenshotUrls,
                tags = dto.tags?.map { it.name } ?: emptyList(),
                platformLabel = dto.platform ?: "",
                versionName = dto.versionName ?: ""
            )
        }

        /**
         * Uses binary steps of 1024. For example, 1536 bytes gives "1.5 KB" and 1572864 bytes
         * gives "1.50 MB". The decimal separator follows the device locale, and values below 1024,
         * including negatives, print as whole bytes.
         */
        private fun formatBytes(bytes: Long): String {
            return when {
                bytes >= 1024L * 1024 * 1024 -> "${String.format(Locale.getDefault(), "%.2f", bytes / (1024.0 * 1024 * 1024))} GB"
                bytes >= 1024L * 1024 -> "${String.format(Locale.getDefault(), "%.2f", bytes / (1024.0 * 1024))} MB"
                bytes >= 1024L -> "${String.format(Locale.getDefault(), "%.1f", bytes / 1024.0)} KB"
                else -> "$bytes B"
            }
        }

        /**
         * Trims the value and keeps its first ten characters, the date part of a timestamp.
         * Shorter strings are returned whole, and null becomes empty.
         */
        private fun formatDate(raw: String?): String {
            val s = raw?.trim().orEmpty()
            return if (s.length >= 10) s.substring(0, 10) else s
        }
    }
}
