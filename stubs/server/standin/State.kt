// Stand-in for the app backend's database: the in-memory records the stand-in server reads and
// changes, loaded from stubs/server/seed.json (times there are given as hours ago).
package com.mz.game.standin

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.io.File
import java.util.UUID

class User(
    var id: String = "", var username: String = "", var email: String = "", var password: String = "",
    var nickname: String = "", var bio: String = "", var avatarKey: String = "", var backgroundKey: String = "",
    var admin: Boolean = false, var reviewer: Boolean = false,
    /** Member until (epoch ms); 0 = not a member. */
    var memberUntil: Long = 0, var banReason: String = "", var unbanAt: String = "",
    var agoHours: Double = 0.0, var createdAt: Long = 0,
) {
    fun isMember(now: Long = System.currentTimeMillis()) = memberUntil > now
    val canReview get() = admin || reviewer
}

class Category(var id: String = "", var name: String = "", var sortOrder: Int = 0, var enabled: Boolean = true)

class Software(
    var id: String = "", var title: String = "", var categoryId: String = "", var tags: MutableList<String> = mutableListOf(),
    var summary: String = "", var description: String = "", var iconKey: String = "",
    var previewKeys: MutableList<String> = mutableListOf(), var fileId: String = "", var uploaderId: String = "",
    var platform: String = "android", var orientation: String = "general",
    /** pending / approved / rejected */
    var status: String = "approved", var rejectReason: String = "",
    var downloadCount: Int = 0, var weekDownloads: Int = 0, var pinned: Boolean = false,
    var agoHours: Double = 0.0, var createdAt: Long = 0, var updatedAt: Long = 0,
)

/** A stored file; its bytes are an APK-like zip built from these fields (see [Files]). */
class FileRec(
    var id: String = "", var ownerId: String = "", var fileName: String = "", var title: String = "",
    var packageName: String = "", var version: String = "1.0", var sizeKb: Int = 16,
    var status: String = "completed", var progress: Int = 100, var platform: String = "android",
    var agoHours: Double = 0.0, var createdAt: Long = 0,
)

class Comment(
    var id: String = "", var softwareId: String = "", var userId: String = "", var content: String = "",
    /** Root comment of a reply thread; null for a root. */
    var parentId: String? = null, var replyToUserId: String? = null,
    var status: String = "approved", var rejectReason: String = "", var pinned: Boolean = false,
    var likes: MutableSet<String> = mutableSetOf(), var agoHours: Double = 0.0, var createdAt: Long = 0,
)

class Rating(var softwareId: String = "", var userId: String = "", var rating: Int = 5)
class Favorite(var userId: String = "", var softwareId: String = "", var agoHours: Double = 0.0, var createdAt: Long = 0)
class Follow(var followerId: String = "", var followeeId: String = "", var agoHours: Double = 0.0, var createdAt: Long = 0)
class HotTopic(var id: String = "", var name: String = "", var sortOrder: Int = 0, var enabled: Boolean = true)

class HotPost(
    var id: String = "", var userId: String = "", var type: String = "chat", var title: String = "", var content: String = "",
    var softwareId: String? = null, var topicId: String? = null, var imageKeys: MutableList<String> = mutableListOf(),
    var fileIds: MutableList<String> = mutableListOf(), var likes: MutableSet<String> = mutableSetOf(),
    var pinned: Boolean = false, var status: String = "approved", var rejectReason: String = "",
    var agoHours: Double = 0.0, var createdAt: Long = 0, var updatedAt: Long = 0,
)

class HotReply(
    var id: String = "", var postId: String = "", var userId: String = "", var parentId: String? = null,
    var replyToUserId: String? = null, var content: String = "", var imageKeys: MutableList<String> = mutableListOf(),
    var likes: MutableSet<String> = mutableSetOf(), var pinned: Boolean = false, var agoHours: Double = 0.0, var createdAt: Long = 0,
)

class Activity(
    var id: String = "", var title: String = "", var description: String = "", var iconKey: String = "",
    var popupImageKey: String = "",
    /** upload / hot_post / upload_and_post */
    var goalType: String = "upload", var goalCount: Int = 1, var goalPostCount: Int = 0, var goalTopicId: String? = null,
    var startHoursAgo: Double = 0.0, var endInHours: Double = 0.0, var sortOrder: Int = 0,
    var joined: MutableSet<String> = mutableSetOf(), var startAt: Long = 0, var endAt: Long? = null,
)

class Carousel(var id: String = "", var title: String = "", var imageKey: String = "", var content: String = "", var linkUrl: String = "", var sortOrder: Int = 0)

class Notification(
    var id: String = "", var userId: String = "", var type: String = "official", var title: String = "", var body: String = "",
    var softwareId: String? = null, var commentId: String? = null, var parentCommentId: String? = null,
    var postId: String? = null, var replyId: String? = null, var actorUserId: String? = null,
    var read: Boolean = false, var agoHours: Double = 0.0, var createdAt: Long = 0,
)

class HubAccount(var hubId: String = "", var id: Long = 0, var userName: String = "", var password: String = "", var nickname: String = "")

class HubReview(
    var id: Long = 0, var userId: Long = 0, var userName: String = "", var userNickname: String = "", var score: Int = 5,
    var content: String = "", var likeCount: Int = 0, var createdAt: String = "",
)

class HubResource(
    var hubId: String = "", var id: Long = 0, var title: String = "", var platform: String = "android",
    var contentType: String = "game", var ageRating: String = "all", var iconUrl: String = "", var summary: String = "",
    var description: String = "", var downloadCount: Int = 0, var favoriteCount: Int = 0, var avgScore: Double = 0.0,
    var publishedAt: String = "", var fileId: String = "", var versionName: String = "", var packageName: String = "",
    var publisherUserId: Long = 0, var publisherNickname: String = "", var tags: MutableList<String> = mutableListOf(),
    var assetUrls: MutableList<String> = mutableListOf(), var reviews: MutableList<HubReview> = mutableListOf(),
)

/** App-wide settings: the /api/app/status sections are served as written in the seed. */
class Config(
    var software: JsonObject = JsonObject(), var version: JsonObject = JsonObject(), var announcement: JsonObject? = null,
    var sponsor: JsonObject? = null, var attestation: JsonObject = JsonObject(), var dongman: JsonObject? = null,
    var commentConfig: JsonObject = JsonObject(), var updatedAt: Long = 0,
    var hubs: MutableList<JsonObject> = mutableListOf(), var memberRoutes: MutableList<JsonObject> = mutableListOf(),
    var memberDailyQuotaMb: Long = 0, var standardSpeedLimitBps: Long = 0, var hotPostRequireReview: Boolean = false,
    var ai: AiConfig = AiConfig(),
)

/** A saved assistant conversation; [messages] is the transcript as the app sends it. */
class AiConversation(
    var id: String = "", var userId: String = "", var title: String = "", var characterId: String = "",
    var messages: JsonArray = JsonArray(), var createdAt: Long = 0, var updatedAt: Long = 0,
)

/** A memory or memory-graph node of one user. */
class AiNode(
    var id: String = "", var userId: String = "", var title: String = "", var content: String = "",
    var kind: String = "fact", var weight: Int = 1, var updatedAt: Long = 0,
)

/** A character (persona) of one user. */
class AiCharacter(
    var id: String = "", var userId: String = "", var name: String = "", var persona: String = "",
    var greeting: String = "", var avatarUrl: String = "", var isActive: Boolean = false,
    var replacePrompt: Boolean = true, var tagIds: MutableList<String> = mutableListOf(),
    var createdAt: Long = 0, var updatedAt: Long = 0,
)

/** A saved assistant workflow of one user; [definitionJson] is the definition object the app sent. */
class AiWorkflow(
    var id: String = "", var userId: String = "", var name: String = "", var triggerType: String = "manual",
    var definitionJson: String = "{}", var enabled: Boolean = true, var createdAt: Long = 0, var updatedAt: Long = 0,
)

/** A prompt tag of one user's tag library. */
class AiTag(
    var id: String = "", var userId: String = "", var name: String = "", var description: String = "",
    var promptContent: String = "", var tagType: String = "CUSTOM",
)

/** AI credit of one user: the free grant plus top-ups, minus what was spent. */
class AiWallet(
    var userId: String = "", var grant: Double = 0.0, var topup: Double = 0.0, var spent: Double = 0.0,
    var resetAt: Long = 0,
) {
    val balance: Double get() = (grant + topup - spent).coerceAtLeast(0.0)
}

/** One charged model call. */
class AiUsage(
    var userId: String = "", var model: String = "", var inputTokens: Int = 0, var outputTokens: Int = 0,
    var charged: Double = 0.0, var createdAt: Long = 0,
)

/** The AI service settings: model name, daily limits and the credit policy (free grants per period). */
class AiConfig(
    var model: String = "mz-standin-echo", var systemPrompt: String = "", var dailyLimit: Int = 40,
    var memberDailyLimit: Int = 200, var userMonth: Double = 3.0, var memberWeek: Double = 8.0,
    var markup: Double = 2.0, var singleCap: Double = 0.0,
)

class Mail(val code: String, val purpose: String?, val sentAt: Long, var used: Boolean = false)
class Session(val userId: String, val expiresAt: Long)
class FileGrant(val fileId: String, val expiresAt: Long)
class DownloadSession(val id: String, val token: String, val userId: String, val fileId: String, var closed: Boolean = false)

/** Everything the stand-in API knows. Handlers run one at a time under this object's lock. */
class Db(
    var config: Config = Config(),
    var users: MutableList<User> = mutableListOf(), var categories: MutableList<Category> = mutableListOf(),
    var software: MutableList<Software> = mutableListOf(), var files: MutableList<FileRec> = mutableListOf(),
    var comments: MutableList<Comment> = mutableListOf(), var ratings: MutableList<Rating> = mutableListOf(),
    var favorites: MutableList<Favorite> = mutableListOf(), var follows: MutableList<Follow> = mutableListOf(),
    var topics: MutableList<HotTopic> = mutableListOf(), var posts: MutableList<HotPost> = mutableListOf(),
    var replies: MutableList<HotReply> = mutableListOf(), var activities: MutableList<Activity> = mutableListOf(),
    var carousel: MutableList<Carousel> = mutableListOf(), var notifications: MutableList<Notification> = mutableListOf(),
    var hubAccounts: MutableList<HubAccount> = mutableListOf(), var hubResources: MutableList<HubResource> = mutableListOf(),
    var aiConversations: MutableList<AiConversation> = mutableListOf(), var aiMemory: MutableList<AiNode> = mutableListOf(),
    var aiGraphNodes: MutableList<AiNode> = mutableListOf(), var aiCharacters: MutableList<AiCharacter> = mutableListOf(),
    var aiTags: MutableList<AiTag> = mutableListOf(), var aiWallets: MutableList<AiWallet> = mutableListOf(),
    var aiUsage: MutableList<AiUsage> = mutableListOf(), var aiWorkflows: MutableList<AiWorkflow> = mutableListOf(),
    var aiGraphEdges: MutableList<AiEdge> = mutableListOf(),
    var aiMarketCards: MutableList<AiMarketCard> = mutableListOf(), var aiMarketDrafts: MutableList<AiMarketDraft> = mutableListOf(),
) {
    @Transient private var counter = 1000
    @Transient val sessions = HashMap<String, Session>()
    @Transient val mailbox = HashMap<String, MutableList<Mail>>()
    @Transient val images = HashMap<String, Pair<ByteArray, String>>()
    @Transient val fileGrants = HashMap<String, FileGrant>()
    @Transient val downloadSessions = HashMap<String, DownloadSession>()
    /** userId → bytes of member traffic used today. */
    @Transient val trafficUsed = HashMap<String, Long>()
    /** Hub token → account. */
    @Transient val hubSessions = HashMap<String, HubAccount>()

    fun nextId(prefix: String) = "$prefix-${++counter}"
    fun newToken() = UUID.randomUUID().toString().replace("-", "")

    fun user(id: String?) = users.firstOrNull { it.id == id }
    fun softwareById(id: String?) = software.firstOrNull { it.id == id }
    fun file(id: String?) = files.firstOrNull { it.id == id }
    fun category(id: String?) = categories.firstOrNull { it.id == id }
    fun topic(id: String?) = topics.firstOrNull { it.id == id }

    /** The user's AI wallet, opened with the free grant of their tier on first use. */
    fun aiWallet(u: User): AiWallet = aiWallets.firstOrNull { it.userId == u.id } ?: AiWallet(
        userId = u.id,
        grant = if (u.isMember()) config.ai.memberWeek else config.ai.userMonth,
        resetAt = System.currentTimeMillis() + (if (u.isMember()) 7 else 30) * 86_400_000L,
    ).also { aiWallets += it }

    fun notify(n: Notification) {
        if (n.userId == n.actorUserId) return
        n.id = nextId("n")
        n.createdAt = System.currentTimeMillis()
        notifications += n
    }

    companion object {
        /** Reads the seed and turns its "hours ago" into timestamps. */
        fun load(seed: File): Db {
            val db = Gson().fromJson(seed.readText(), Db::class.java)
            val now = System.currentTimeMillis()
            fun at(h: Double) = now - (h * 3_600_000).toLong()
            db.users.forEach { it.createdAt = at(it.agoHours) }
            db.software.forEach { it.createdAt = at(it.agoHours); it.updatedAt = it.createdAt }
            db.files.forEach { it.createdAt = at(it.agoHours) }
            db.comments.forEach { it.createdAt = at(it.agoHours) }
            db.favorites.forEach { it.createdAt = at(it.agoHours) }
            db.follows.forEach { it.createdAt = at(it.agoHours) }
            db.posts.forEach { it.createdAt = at(it.agoHours); it.updatedAt = it.createdAt }
            db.replies.forEach { it.createdAt = at(it.agoHours) }
            db.notifications.forEach { it.createdAt = at(it.agoHours) }
            (db.aiMarketCards + db.aiMarketDrafts).forEach { it.createdAt = at(it.agoHours); it.updatedAt = it.createdAt }
            db.activities.forEach { it.startAt = at(it.startHoursAgo); it.endAt = if (it.endInHours == 0.0) null else at(-it.endInHours) }
            if (db.config.updatedAt == 0L) db.config.updatedAt = now
            return db
        }

        fun seedFile(): File = System.getProperty("standin.seed")?.let(::File) ?: stubFile("seed.json")

        /** A file of stubs/server, looked up from the working directory upwards. */
        fun stubFile(name: String): File {
            var dir: File? = File(System.getProperty("user.dir")).absoluteFile
            while (dir != null) {
                val f = File(dir, "stubs/server/$name")
                if (f.exists()) return f
                dir = dir.parentFile
            }
            error("stubs/server/$name not found")
        }
    }
}
