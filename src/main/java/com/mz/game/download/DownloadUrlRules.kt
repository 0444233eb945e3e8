/*
 * Classifies download URLs and softwareId strings so callers can decide whether a task may start.
 * A softwareId is read either as a hotfile: id or as a hub:resource pair. URLs are sorted into
 * in-app proxy links, public or CDN file links, other /files/ links, presigned links and generic
 * http(s) links. isRunnableDownloadUrl combines these checks: proxy links are always rejected,
 * hotfile tasks need a direct link, and external ids or external URLs need only an http(s) scheme.
 */
package com.mz.game.download

/**
 * 下载链接与 softwareId 的判定规则：直链、代理链、外部 Hub。
 */
object DownloadUrlRules {

    const val PROXY_STALE_MESSAGE = "下载链接已过期，请删除任务后重新下载"

    /** 外部资源仓库等，softwareId 形如 hubId:resourceId */
    fun isExternalResourceSoftwareId(softwareId: String): Boolean {
        // Hotfile ids also contain a colon, so they are excluded before the hub:resource check.
        if (isHotPostFileSoftwareId(softwareId)) return false
        val i = softwareId.indexOf(':')
        // The colon must be neither first nor last, e.g. "a:b" passes while ":b" and "a:" fail.
        return i > 0 && i < softwareId.lastIndex
    }

    /**
     * Returns null when the part before the colon is only whitespace, e.g. " :x".
     */
    fun parseExternalHubId(softwareId: String): String? =
        if (!isExternalResourceSoftwareId(softwareId)) null
        else softwareId.substringBefore(':').trim().takeIf { it.isNotBlank() }

    fun parseExternalResourceId(softwareId: String): String? =
        if (!isExternalResourceSoftwareId(softwareId)) null
        else softwareId.substringAfter(':').trim().takeIf { it.isNotBlank() }

    fun isHotPostFileSoftwareId(softwareId: String): Boolean = softwareId.startsWith("hotfile:")

    /** `hotfile:<id>` → 文件 id */
    fun hotPostFileId(softwareId: String): String? =
        if (!isHotPostFileSoftwareId(softwareId)) null
        else softwareId.removePrefix("hotfile:").trim().takeIf { it.isNotBlank() }

    fun isExternalDirectDownloadUrl(url: String): Boolean {
        if (url.isBlank()) return false
        // 站内 software 代理永不视为外链
        if (isProxyDownloadUrl(url)) return false
        // Other links under the site's /api/ path are likewise not treated as external.
        if (url.contains("appsite.example/api/", ignoreCase = true)) return false
        return url.startsWith("https://", ignoreCase = true) || url.startsWith("http://", ignoreCase = true)
    }

    /** 站内软件下载代理链接 */
    fun isProxyDownloadUrl(url: String): Boolean {
        if (url.isBlank()) return false
        return url.contains("/api/software/download/", ignoreCase = true)
    }

    fun isPublicFileDownloadUrl(url: String): Boolean {
        if (url.isBlank()) return false
        return url.contains("download.appsite.example/files/", ignoreCase = true)
    }

    fun isCdnFileDownloadUrl(url: String): Boolean {
        if (url.isBlank()) return false
        return url.contains("cdn.appsite.example/files/", ignoreCase = true)
    }

    /** 非 download/cdn 域名下的 /files/ 直链 */
    fun isMemberEdgeDownloadUrl(url: String): Boolean {
        if (url.isBlank()) return false
        // Public and CDN file hosts are excluded so a /files/ link counts in only one of these
        // three categories.
        if (isPublicFileDownloadUrl(url) || isCdnFileDownloadUrl(url)) return false
        if (isProxyDownloadUrl(url)) return false
        return url.contains("/files/", ignoreCase = true) &&
            (url.startsWith("https://", ignoreCase = true) || url.startsWith("http://", ignoreCase = true))
    }

    fun isDirectDownloadUrl(url: String): Boolean {
        if (url.isBlank() || isProxyDownloadUrl(url)) return false
        return isPublicFileDownloadUrl(url) ||
            isCdnFileDownloadUrl(url) ||
            isMemberEdgeDownloadUrl(url) ||
            isPresignedDownloadUrl(url)
    }

    fun isPresignedDownloadUrl(url: String): Boolean {
        if (url.isBlank()) return false
        return url.contains("r2.cloudflarestorage.com", ignoreCase = true) ||
            url.contains("X-Amz-Signature=", ignoreCase = true)
    }

    /**
     * Proxy links are rejected first, so even an external or hotfile softwareId cannot run a proxy
     * URL.
     */
    fun isRunnableDownloadUrl(url: String, softwareId: String = ""): Boolean {
        if (url.isBlank() || isProxyDownloadUrl(url)) return false
        if (isHotPostFileSoftwareId(softwareId)) {
            return isDirectDownloadUrl(url)
        }
        if (isExternalResourceSoftwareId(softwareId) || isExternalDirectDownloadUrl(url)) {
            return url.startsWith("https://", ignoreCase = true) ||
                url.startsWith("http://", ignoreCase = true)
        }
        // This is reached only for non-http(s) or site /api/ URLs, which then must match a
        // direct-link pattern.
        return isDirectDownloadUrl(url)
    }
}
