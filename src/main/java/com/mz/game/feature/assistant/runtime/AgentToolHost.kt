package com.mz.game.feature.assistant.runtime

import android.content.Context
import com.mz.game.data.repository.AiRepository
import com.mz.game.data.repository.SoftwareRepository
import com.mz.game.feature.assistant.memory.MemoryGraphStore
import com.mz.game.feature.assistant.onboarding.AiOnboardingStore
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArraySet

class AgentToolHost(private val context: Context) {
    /**
     * This is the shared instance from getInstance, while SoftwareRepository and the stores below
     * are created fresh for each host.
     */
    private val repository = AiRepository.getInstance(context)
    private val softwareRepository = SoftwareRepository(context)
    private val onboarding = AiOnboardingStore(context)
    // 记忆图存储
    private val graph = MemoryGraphStore(context)
    // 会话级已激活的扩展工具包 id
    private val sessionPacks = CopyOnWriteArraySet<String>()
    private val workspace: File
    /**
     * Concurrent map, so terminal processes can be added or removed from different threads without
     * extra locking.
     */
    private val terminals = ConcurrentHashMap<String, Process>()
    /**
     * buildCoreTools() runs during construction, in declaration order, so anything it reads must
     * already be initialized above this line.
     */
    private val tools: List<AgentToolSpec> = buildCoreTools()
    // 现场级权限确认回调
    private var permissionAsk: (suspend (tool: String, reason: String) -> Boolean)? = null

    companion object {
        // 搜索降级用停用词：纯闲聊 / 意图词 / 代词——长度 ≥2 但不该作关键词打分的中文片段。
        // 典型如用户说「有没有类似开放世界那个的游戏，大概是什么玩法」，逐字重叠会命中「游戏/资源/那个…」导致
        // 空结果；用它把长段中文切碎后丢弃这类词，只留「开放世界」这类有辨识度的特征词 token 去打分。
        private val SOFTWARE_SEARCH_STOPWORDS = setOf(
            "那个", "这个", "一个", "一下", "一些", "类似", "好像", "好似", "那种", "这种", "可以", "有没有",
            "帮我", "帮忙", "找找", "寻找", "推荐", "什么", "怎么", "哪个", "哪些", "软件", "游戏", "资源",
            "下载", "萌宅", "社区", "里面", "比较", "像是", "玩法", "大概", "就是", "还是", "或者", "以及",
            "我想", "我要", "给我", "看看", "介绍", "之类", "有点", "非常", "特别"
        )

        // 名词型玩法/题材特征词
        private val SOFTWARE_FEATURE_PHRASES = listOf(
            // 类型题材
            "开放世界", "二次元", "银河战士", "我的世界", "类幸存者", "自动射击", "第一人称", "第三人称",
            "类魂", "肉鸽", "幸存者", "塔防", "卡牌", "放置", "养成", "恋爱", "乙女", "百合", "沙盒",
            "像素", "恐怖", "解谜", "射击", "策略", "模拟", "经营", "回合", "即时", "音游", "格斗",
            "赛车", "独立", "休闲", "冒险", "动作", "生存", "建造", "种田", "美少女", "横版", "弹幕",
            "立绘", "剧情", "rpg", "fps", "galgame",
        )
    }

}
