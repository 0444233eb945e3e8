// Stand-in for the app backend's account endpoints (/api/auth/*): e-mail codes kept in a mailbox
// the host side reads, register, login by username or e-mail with password (bans answered with a
// reason), tokens, profile edits, password and e-mail changes, profile image uploads and resets.
package com.mz.game.standin.api

import com.mz.game.standin.ApiError
import com.mz.game.standin.Call
import com.mz.game.standin.Mail
import com.mz.game.standin.Router
import com.mz.game.standin.Session
import com.mz.game.standin.User
import com.mz.game.standin.fail
import com.mz.game.standin.ok
import java.security.SecureRandom

private const val CODE_TTL_MS = 10 * 60_000L
private const val TOKEN_TTL_MS = 30L * 24 * 3_600_000
private val EMAIL = Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")
private val random = SecureRandom()

private fun Call.findAccount(account: String): User? =
    db.users.firstOrNull { it.username.equals(account, true) || it.email.equals(account, true) }

private fun Call.emailTaken(email: String) = db.users.any { it.email.equals(email, true) }

/** Takes the newest unused, unexpired code sent to [email] for one of [purposes]; 400 otherwise. */
private fun Call.consumeCode(email: String, code: String, purposes: Set<String?>) {
    val mail = db.mailbox[email.lowercase()]?.lastOrNull { it.purpose in purposes && !it.used && now - it.sentAt < CODE_TTL_MS }
    if (mail == null || mail.code != code.trim()) fail(400, "验证码错误或已过期")
    mail.used = true
}

private fun Call.issueToken(u: User): Map<String, Any?> {
    val token = db.newToken()
    val expiresAt = now + TOKEN_TTL_MS
    db.sessions[token] = Session(u.id, expiresAt)
    return ok("token" to token, "expiresAt" to expiresAt, "user" to userDto(u))
}

private fun checkPassword(p: String) {
    if (p.length < 6) fail(400, "密码至少 6 位")
}

/** Stores an uploaded image part and returns its key. */
fun Call.storeImage(prefix: String): String {
    val part = req.multipart().firstOrNull { it.name == "file" } ?: fail(400, "未收到图片文件")
    if (part.data.isEmpty()) fail(400, "图片文件为空")
    if (part.data.size > 10 * 1024 * 1024) fail(413, "图片不能超过 10MB")
    val type = part.contentType?.takeIf { it.startsWith("image/") } ?: "image/png"
    val ext = part.fileName?.substringAfterLast('.', "")?.lowercase()?.takeIf { it.matches(Regex("[a-z0-9]{1,5}")) } ?: "png"
    val key = "uploads/$prefix/${db.newToken().take(12)}.$ext"
    db.images[key] = part.data to type
    return key
}

fun Router.authRoutes() {
    post("/api/auth/send-code", public = true) {
        val email = required("email", "邮箱").lowercase()
        if (!EMAIL.matches(email)) fail(400, "邮箱格式不正确")
        val purpose = str("purpose")?.takeIf { it.isNotBlank() }
        when (purpose) {
            "reset_password" -> if (!emailTaken(email)) fail(404, "该邮箱未注册")
            else -> if (emailTaken(email)) fail(409, "该邮箱已被注册")
        }
        val code = "%06d".format(random.nextInt(1_000_000))
        db.mailbox.getOrPut(email) { mutableListOf() } += Mail(code, purpose, now)
        ok("message" to "验证码已发送至 $email")
    }

    post("/api/auth/register", public = true) {
        val email = required("email", "邮箱").lowercase()
        val username = required("username", "用户名")
        val password = str("password").orEmpty()
        if (!EMAIL.matches(email)) fail(400, "邮箱格式不正确")
        if (!username.matches(Regex("^[A-Za-z0-9_]{3,20}$"))) fail(400, "用户名需为 3-20 位字母、数字或下划线")
        checkPassword(password)
        if (emailTaken(email)) fail(409, "该邮箱已被注册")
        if (db.users.any { it.username.equals(username, true) }) fail(409, "用户名已被占用")
        consumeCode(email, str("code").orEmpty(), setOf(null, "register"))
        val u = User(id = db.nextId("u"), username = username, email = email, password = password, nickname = username, createdAt = now)
        db.users += u
        issueToken(u)
    }

    post("/api/auth/login", public = true) {
        val account = (str("account") ?: str("username") ?: str("email")).orEmpty().trim()
        val password = str("password").orEmpty()
        if (account.isEmpty() || password.isEmpty()) fail(400, "请输入账号和密码")
        val u = findAccount(account)
        if (u == null || u.password != password) fail(401, "账号或密码错误")
        if (u.banReason.isNotBlank()) {
            throw ApiError(403, "账号已被封禁", extra = mapOf("reason" to u.banReason, "unban_at" to u.unbanAt.ifBlank { null }))
        }
        issueToken(u)
    }

    post("/api/auth/logout") {
        db.sessions.remove(token)
        ok("message" to "已退出登录")
    }

    get("/api/auth/me") { ok("user" to userDto(me)) }

    patch("/api/auth/profile") {
        str("nickname")?.trim()?.let {
            if (it.isEmpty() || it.length > 20) fail(400, "昵称需为 1-20 个字符")
            me.nickname = it
        }
        str("bio")?.let { me.bio = it.trim().take(200) }
        ok("user" to userDto(me), "message" to "资料已更新")
    }

    patch("/api/auth/profile/bio") {
        val bio = str("bio") ?: fail(400, "请填写简介")
        if (bio.length > 200) fail(400, "简介不能超过 200 字")
        me.bio = bio.trim()
        ok("user" to userDto(me), "message" to "简介已更新")
    }

    post("/api/auth/change-password") {
        if (str("oldPassword") != me.password) fail(400, "原密码错误")
        val newPassword = str("newPassword").orEmpty()
        checkPassword(newPassword)
        me.password = newPassword
        ok("user" to userDto(me), "message" to "密码已修改")
    }

    post("/api/auth/change-email") {
        val email = required("newEmail", "新邮箱").lowercase()
        if (!EMAIL.matches(email)) fail(400, "邮箱格式不正确")
        if (emailTaken(email)) fail(409, "该邮箱已被注册")
        consumeCode(email, str("code").orEmpty(), setOf("change_email"))
        me.email = email
        ok("user" to userDto(me), "message" to "邮箱已更换")
    }

    post("/api/auth/reset-password", public = true) {
        val email = required("email", "邮箱").lowercase()
        val u = db.users.firstOrNull { it.email.equals(email, true) } ?: fail(404, "该邮箱未注册")
        val newPassword = str("newPassword").orEmpty()
        checkPassword(newPassword)
        consumeCode(email, str("code").orEmpty(), setOf("reset_password"))
        u.password = newPassword
        db.sessions.values.removeIf { it.userId == u.id }
        ok("message" to "密码已重置，请使用新密码登录")
    }

    for (kind in listOf("avatar", "background")) {
        post("/api/auth/profile/$kind/upload") {
            val key = storeImage(me.id)
            if (kind == "avatar") me.avatarKey = key else me.backgroundKey = key
            ok("user" to userDto(me), "message" to "上传成功")
        }
        delete("/api/auth/profile/$kind") {
            if (kind == "avatar") me.avatarKey = "" else me.backgroundKey = ""
            ok("user" to userDto(me), "message" to "已恢复默认")
        }
    }
}
