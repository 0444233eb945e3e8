/*
 * Turns raw download error text into user-facing Chinese messages. sanitize tries checks in a
 * fixed order and returns on the first match: blank input, text already meant for users, an HTTP
 * status code found by regex, keyword substrings (rate limit, 503, 403, storage, timeout, DNS,
 * TLS, dropped connection), and finally Fetch2 error names. Text that matches nothing is returned
 * trimmed. The Throwable extension sends an exception's message through the same path.
 */
package com.mz.game.download

/**
 * Maps raw download error messages to user-facing text.
 */
object DownloadUserMessages {
    const val RETRY = "下载失败，未收到具体错误信息，请重新尝试"
    const val LINK_EXPIRED = "下载链接已过期，请点击继续刷新后重试"
    /**
     * Server rate limit (HTTP 429 or a "too frequent" / "server busy" message).
     */
    const val RATE_LIMIT = "请求过于频繁，下载服务器已限流，请稍后重试"

    /** Only one accelerated task at a time */
    const val ONE_ACCELERATED_TASK = "同时只能加速下载 1 个任务，请先完成或取消当前下载"

    /**
     * Matches "HTTP", an optional ":", "_" or "-" separator and a three-digit code in any case, so
     * both "http_404" and "HTTP: 503" yield a code.
     */
    private val HTTP_CODE_PATTERN = Regex("""HTTP\s*[:_-]?\s*(\d{3})""", RegexOption.IGNORE_CASE)

    /**
     * Null, empty or whitespace-only input returns fallback.
     */
    fun sanitize(raw: String?, fallback: String = RETRY): String {
        val trimmed = raw?.trim().orEmpty()
        if (trimmed.isBlank()) return fallback
        if (trimmed.contains("下载火热") || trimmed.contains("只能加速下载")) return trimmed
        val lower = trimmed.lowercase()
        // Messages that are already user-facing pass through unchanged.
        when {
            // Raw SSL-reset text is rewritten here. The startsWith checks below return text that
            // is already rewritten, including most tlsErrorMessage results, so a second pass
            // leaves it unchanged.
            lower.contains("ssl handshake") &&
                (lower.contains("connection reset") || lower.contains("i/o error during system call")) ->
                return "TLS 握手被远端重置，请降低并发或切换网络后继续下载"
            trimmed.startsWith("TLS 握手被远端重置") -> return trimmed
            trimmed.startsWith("安全连接失败：") -> return trimmed
            trimmed.startsWith("手机不信任服务器证书链") -> return trimmed
            trimmed.startsWith("服务器证书") -> return trimmed
            trimmed.startsWith("手机与服务器无法协商 TLS 版本") -> return trimmed
        }
        // Only the first HTTP match is used. Unlisted codes reach the else branch, so "HTTP 418"
        // gives "下载请求失败（HTTP 418）…". A null code falls through to the keyword checks.
        val code = HTTP_CODE_PATTERN.find(trimmed)?.groupValues?.getOrNull(1)?.toIntOrNull()
        when (code) {
            429 -> return RATE_LIMIT
            403 -> return LINK_EXPIRED
            404, 410 -> return "下载文件不存在或已下架（HTTP $code）"
            401 -> return "下载身份验证失败（HTTP 401），请重新登录后重试"
            400 -> return "下载请求格式错误（HTTP 400），请重新获取下载地址"
            408 -> return "下载服务器响应超时（HTTP 408），已保留进度"
            503 -> return "下载服务器暂时不可用（HTTP 503），请稍后重试"
            502 -> return "下载网关连接上游失败（HTTP 502），请稍后重试"
            504 -> return "下载网关响应超时（HTTP 504），请稍后重试"
            500 -> return "下载服务器内部错误（HTTP 500），请稍后重试"
            416 -> return "断点续传位置已失效（HTTP 416），请点击重新下载"
            null -> Unit
            else -> return "下载请求失败（HTTP $code），已保留当前进度"
        }
        // These checks need no "HTTP" prefix, so any "429" substring in the text maps to
        // RATE_LIMIT.
        if (lower.contains("429") || lower.contains("过于频繁") || lower.contains("服务器繁忙")) {
            return RATE_LIMIT
        }
        if (lower.contains("503")) {
            return "下载服务器暂时不可用（HTTP 503），请稍后重试"
        }
        if (lower.contains("403") || lower.contains("链接已过期")) {
            return LINK_EXPIRED
        }
        if (lower.contains("no space left") || lower.contains("enospc") || lower.contains("存储空间不足")) {
            return "存储空间不足，请清理空间后继续下载"
        }
        if (lower.contains("timeout") || lower.contains("timed out") || lower.contains("连接超时")) {
            return "连接下载服务器超时，已保留当前进度，请检查网络后继续"
        }
        if (lower.contains("unknown host") || lower.contains("unable to resolve host") || lower.contains("dns")) {
            return "无法解析下载服务器地址，请检查网络或 DNS 设置"
        }
        // This check runs only after the timeout and DNS checks, so an SSL timeout is reported as
        // a timeout.
        if (lower.contains("ssl") || lower.contains("tls") || lower.contains("certificate")) {
            return tlsErrorMessage(trimmed, lower)
        }
        if (lower.contains("unexpected end of stream") ||
            lower.contains("end of stream") ||
            lower.contains("eofexception") ||
            lower.contains("connection reset") ||
            lower.contains("broken pipe") ||
            lower.contains("connection closed") ||
            lower.contains("software caused connection abort")
        ) {
            return "下载连接中途断开，已保留当前进度，请点击继续"
        }
        // Normalises the text into Fetch2 error-name form: lowercase, with hyphens and spaces
        // turned into underscores. For example, "Request Not Successful" becomes
        // "request_not_successful".
        return when (lower.trim().replace('-', '_').replace(' ', '_')) {
            "http_server_error" -> "下载服务器返回内部错误（Fetch2: $trimmed），请稍后重试"
            "file_allocation_failed" -> "无法为下载文件分配空间，请检查剩余存储空间"
            "missing_request_parameter" -> "下载任务参数不完整（Fetch2: $trimmed），请重新创建任务"
            "request_not_successful" -> "下载服务器拒绝了请求（Fetch2: $trimmed），请重新获取下载地址"
            "fetch_file_server_invalid_response" -> "下载服务器返回了无效响应（Fetch2: $trimmed），请切换网络后重试"
            "request_with_file_path_already_exist", "request_already_exist", "request_with_id_already_exist" ->
                "下载任务发生重复绑定（Fetch2: $trimmed），请点击重新下载"
            "fetch_database_error", "download_not_found" ->
                "下载任务记录异常（Fetch2: $trimmed），请点击重新下载"
            "unknown", "unknown_io_error" -> "下载发生未知 I/O 错误（Fetch2: $trimmed），请重新尝试"
            else -> trimmed
        }
    }

    /**
     * The first matching keyword wins, and "not yet valid" is tested before "expired". Otherwise
     * the raw text is returned with runs of whitespace collapsed and cut to 120 characters.
     */
    private fun tlsErrorMessage(raw: String, lower: String): String = when {
        lower.contains("not yet valid") -> "服务器证书尚未生效，请检查手机的完整日期、年份和时区"
        lower.contains("expired") -> "服务器证书已过期，或手机日期设置超前"
        lower.contains("hostname") || lower.contains("not verified") -> "下载域名与服务器证书不匹配，请关闭代理/VPN 后重试"
        lower.contains("trust anchor") || lower.contains("certpathvalidatorexception") || lower.contains("chain validation") ->
            "手机不信任服务器证书链，可能是系统过旧或网络被代理"
        lower.contains("protocol_version") || lower.contains("handshake_failure") ->
            "手机与服务器无法协商 TLS 版本，请升级系统或更换网络"
        else -> "安全连接失败：${raw.replace(Regex("\\s+"), " ").take(120)}"
    }
}

/**
 * Uses the throwable's message, so a null message returns fallback.
 */
fun Throwable.downloadUserMessage(fallback: String = DownloadUserMessages.RETRY): String =
    DownloadUserMessages.sanitize(message, fallback)
