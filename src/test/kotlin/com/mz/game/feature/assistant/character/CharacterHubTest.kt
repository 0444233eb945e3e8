package com.mz.game.feature.assistant.character

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.core.app.ActivityOptionsCompat
import com.mz.game.data.auth.AuthTokenHolder
import com.mz.game.data.remote.dto.AiCharacterUpsertRequest
import com.mz.game.data.repository.AiRepository
import com.mz.game.feature.assistant.AssistantChatSession
import com.mz.game.feature.assistant.AssistantHostScreen
import com.mz.game.feature.assistant.AssistantLanding
import com.mz.game.feature.assistant.memory.MemoryGraphStore
import com.mz.game.standin.HostHandler
import com.mz.game.standin.StandIn
import com.mz.game.testing.TestDevice
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Characters, tags, the character and draft markets and the memory pane, through the screens against the stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w320dp-h1400dp")
class CharacterHubTest {
    @get:Rule
    val compose = createComposeRule()

    /** The file the next system picker returns (the host's part: the user picks a file). */
    private var picked: File? = null

    /** Bodies of the chat requests the stand-in model received. */
    private val chatRequests = mutableListOf<String>()
    private val apiHandler = StandIn.hosts.find(StandIn.API_HOSTS.first())

    private val pickerOwner = object : ActivityResultRegistryOwner {
        override val activityResultRegistry = object : ActivityResultRegistry() {
            override fun <I, O> onLaunch(requestCode: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) {
                dispatchResult(requestCode, picked?.let(Uri::fromFile))
            }
        }
    }

    @Before
    fun setUp() {
        TestDevice.start()
        TestDevice.login("alice")
        // The launcher icon the market shows where a card has no picture.
        shadowOf(TestDevice.context.packageManager).setApplicationIcon(TestDevice.context.packageName, ColorDrawable(Color.BLUE))
        AssistantChatSession::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        val api = StandIn.hosts.find(StandIn.API_HOSTS.first())!!
        StandIn.hosts.put(*StandIn.API_HOSTS.toTypedArray(), handler = HostHandler { req ->
            if (req.path.endsWith("/chat/completions")) synchronized(chatRequests) { chatRequests += req.text() }
            api.handle(req)
        })
    }

    @After
    fun tearDown() {
        StandIn.hosts.put(*StandIn.API_HOSTS.toTypedArray(), handler = apiHandler!!)
        AuthTokenHolder.clear()
    }

    private fun waitFor(condition: () -> Boolean) = compose.waitUntil(30_000) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        Snapshot.sendApplyNotifications()
        condition()
    }

    private fun waitForText(text: String) =
        waitFor { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    /** The draft holds a tag once the editor shows its chip selected (after the server call and the reload). */
    private fun waitForHungTag(name: String) =
        waitFor { compose.onAllNodes(isSelected() and hasText(name)).fetchSemanticsNodes().isNotEmpty() }

    private fun field(label: String) = compose.onNode(hasSetTextAction() and hasText(label))

    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    private fun <T> db(read: com.mz.game.standin.Db.() -> T): T = synchronized(StandIn.db) { StandIn.db.read() }

    private fun tempFile(name: String, bytes: ByteArray) =
        File(TestDevice.context.cacheDir, name).apply { writeBytes(bytes) }

    private fun png(name: String) = File(TestDevice.context.cacheDir, name).apply {
        outputStream().use { Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp")
    fun createCharacterChatPublishAndImportAsAnotherUser() {
        var phase by mutableIntStateOf(0)
        var imported: String? = null
        compose.setContent {
            CompositionLocalProvider(LocalActivityResultRegistryOwner provides pickerOwner) {
                key(phase) {
                    if (phase == 0) {
                        AssistantHostScreen(onBack = {}, landing = AssistantLanding.Characters)
                    } else {
                        CharacterMarketBrowseScreen(onBackClick = {}, onImported = { imported = it })
                    }
                }
            }
        }
        waitForText("我的 AI 角色")
        compose.onNodeWithContentDescription("新建角色").performClick()

        // A Tavern v2 card fills the draft; its world book becomes a tag hung on the character.
        picked = tempFile(
            "card.json",
            """{"spec":"chara_card_v2","data":{"name":"小星","description":"你是星空导游小星。","first_mes":"欢迎来到星空！",
              "character_book":{"entries":[{"comment":"星图","content":"北斗七星在北方天空。","enabled":true},
              {"comment":"旧图","content":"不该出现","enabled":false}]}}}""".toByteArray(),
        )
        click("导入酒馆角色卡")
        waitFor { db { aiTags.any { it.userId == "u-alice" && it.name == "世界书: 小星" } } }
        waitForHungTag("世界书: 小星")
        field("名称").assertExists()
        compose.onNode(hasSetTextAction() and hasText("小星")).assertExists()
        assertEquals("【星图】\n北斗七星在北方天空。", db { aiTags.single { it.userId == "u-alice" }.promptContent })

        // A new tag from the editor is created in the library and hung on the draft.
        field("新标签名称").performTextInput("简短")
        field("新标签提示词").performTextInput("每次回答不超过三句话。")
        click("添加标签并挂上")
        waitFor { db { aiTags.count { it.userId == "u-alice" } } == 2 }
        waitForHungTag("简短")
        // The avatar is scaled to a JPEG and uploaded after the character is saved.
        picked = png("avatar.png")
        click("选择头像")
        waitFor { compose.onAllNodes(hasContentDescription("小星")).fetchSemanticsNodes().isNotEmpty() }
        click("保存角色")
        waitFor { db { aiCharacters.any { it.userId == "u-alice" && it.name == "小星" && it.avatarUrl.isNotBlank() } } }
        val character = db { aiCharacters.single { it.userId == "u-alice" } }
        assertEquals(2, character.tagIds.size)
        assertEquals("欢迎来到星空！", character.greeting)

        // Chatting with it: the greeting opens the chat and the persona and both tags reach the model.
        waitForText("开聊")
        click("开聊")
        waitForText("欢迎来到星空！")
        compose.onNode(hasSetTextAction()).performTextInput("带我看星星")
        compose.onNodeWithContentDescription("发送").performClick()
        waitFor { synchronized(chatRequests) { chatRequests.isNotEmpty() } }
        val system = synchronized(chatRequests) { chatRequests.first() }
        listOf("描述：你是星空导游小星。", "每次回答不超过三句话。", "北斗七星在北方天空。").forEach {
            assertTrue("system prompt carries $it", system.contains(it))
        }
        assertTrue(!system.contains("不该出现"))
        waitFor { !AssistantChatSession.get(TestDevice.context).sending }

        // Publishing it to the market from the hub (opened from the top bar's character badge).
        compose.onNodeWithText("小星").performClick()
        waitForText("发不完美送全球服")
        click("发不完美送全球服")
        field("一句话简介").performTextInput("带你看星星的导游")
        click("恋爱")
        picked = png("preview.png")
        click("选预览图（可不选）")
        waitForText("已选预览图")
        compose.onNodeWithText("发布").performClick()
        waitFor { db { aiMarketCards.any { it.authorId == "u-alice" && it.previewUrl.isNotBlank() } } }
        val card = db { aiMarketCards.single { it.authorId == "u-alice" } }
        assertEquals("小星", card.name)
        assertEquals(2, card.tags.size)
        assertEquals("恋爱", card.category)
        // The hub's market opens on it, and 我发布的 lists it.
        click("我发布的")
        waitFor { compose.onAllNodes(hasText("带你看星星的导游")).fetchSemanticsNodes().isNotEmpty() && compose.onAllNodes(hasText("数学小老师")).fetchSemanticsNodes().isEmpty() }

        // Another user finds it by search in the market page and imports it: a character of their own, with its tags.
        TestDevice.login("bob", "bob12345")
        AssistantChatSession::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        phase = 1
        waitForText("数学小老师")
        field("搜索角色卡").performTextInput("星空导游")
        compose.onNodeWithContentDescription("搜索").performClick()
        waitFor { compose.onAllNodes(hasText("数学小老师")).fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("小星").performClick()
        waitForText("导入并开聊")
        compose.onNodeWithText("导入并开聊").performClick()
        waitFor { imported != null }
        val copy = db { aiCharacters.single { it.userId == "u-bob" } }
        assertEquals(imported, copy.id)
        assertEquals(setOf("每次回答不超过三句话。", "【星图】\n北斗七星在北方天空。"),
            db { aiTags.filter { it.id in copy.tagIds }.map { it.promptContent }.toSet() })
        assertEquals(1, db { aiMarketCards.single { it.id == card.id }.imports })
        assertEquals(imported, AssistantChatSession.get(TestDevice.context).boundCharacterId)
    }

    @Test
    fun draftMarketImportThenPublishTheConversation() {
        compose.setContent {
            CompositionLocalProvider(LocalActivityResultRegistryOwner provides pickerOwner) {
                AssistantHostScreen(onBack = {}, landing = AssistantLanding.DraftMarket)
            }
        }
        // Continuing bob's published chat: it becomes alice's conversation, held with a copy of its character.
        waitForText("和猫娘一起规划周末")
        compose.onNodeWithText("沿用并接着聊").performClick()
        waitForText("上午去公园晒太阳喵")
        val session = AssistantChatSession.get(TestDevice.context)
        assertEquals("毒舌猫娘", session.boundCharacter?.name)
        compose.onNode(hasSetTextAction()).performTextInput("下午去看电影吧")
        compose.onNodeWithContentDescription("发送").performClick()
        waitFor { !session.sending && db { aiConversations.any { c -> c.userId == "u-alice" && c.messages.toString().contains("下午去看电影吧") } } }

        // Publishing it back from the history menu: the icon is required, then it is listed in the draft market.
        compose.onNodeWithContentDescription("对话记录").performClick()
        compose.onNodeWithText("发布到角色库").performClick()
        waitForText("发布为半成品对话")
        picked = png("icon.png")
        compose.onNodeWithText("选一张图标（必选）").performClick()
        waitForText("已选图标")
        compose.onNodeWithText("发布").performClick()
        waitFor { db { aiMarketDrafts.any { it.authorId == "u-alice" && it.avatarUrl.isNotBlank() } } }
        val draft = db { aiMarketDrafts.single { it.authorId == "u-alice" } }
        assertEquals("毒舌猫娘", draft.characterName)
        assertTrue(draft.messages.toString().contains("下午去看电影吧"))
        waitFor { compose.onAllNodes(hasText("改名")).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun aDraftIdHandedToTheAssistantOpensThatDraft() {
        compose.setContent { AssistantHostScreen(onBack = {}, landing = AssistantLanding.DraftMarket, draftId = "draft-1") }
        waitForText("角色：毒舌猫娘")
    }

    @Test
    fun memoryPaneSavesNodesLinksThemGraphSearchFindsThemAndChatRecallsThem() {
        compose.setContent { AssistantHostScreen(onBack = {}) }
        compose.onNodeWithContentDescription("展开工具栏").performClick()
        compose.onNode(hasContentDescription("记忆")).performClick()
        waitForText("图谱为空")

        field("标题").performTextInput("生日")
        field("内容").performTextInput("爱丽丝的生日是五月三日")
        compose.onNodeWithText("添加节点+云端").performClick()
        waitForText("生日: 爱丽丝的生日是五月三日")
        field("标题").performTextInput("蛋糕")
        field("内容").performTextInput("最爱草莓蛋糕")
        compose.onNodeWithText("添加节点+云端").performClick()
        waitForText("蛋糕: 最爱草莓蛋糕")
        // Both went to the cloud memory too, and the pane counts them after its reload.
        waitForText("云端备份 2 条")

        // The second node's id is the link source; the link goes to the first.
        val birthday = db { aiGraphNodes.single { it.title == "生日" }.id }
        field("终点 ID").performTextInput(birthday)
        field("关系").performTextClearance()
        field("关系").performTextInput("庆祝")
        compose.onNodeWithText("添加关系").performClick()
        waitForText("-庆祝->")

        // The search finds the node by its title, with its relation; the other end is outside the
        // matches, so it is named by its id.
        val cake = db { aiGraphNodes.single { it.title == "蛋糕" }.id }
        val found = runBlocking { MemoryGraphStore(AiRepository()).search("生日") }
        assertTrue(found, found.contains("爱丽丝的生日是五月三日") && found.contains("关系: 庆祝 -> " + cake.take(8)))
        assertEquals("没有匹配节点", runBlocking { MemoryGraphStore(AiRepository()).search("火星") })

        // Back to the chat: a question naming the node's title recalls it into the model's context.
        compose.runOnUiThread { (compose as AndroidComposeTestRule<*, *>).activity.let { it as ComponentActivity }.onBackPressedDispatcher.onBackPressed() }
        waitFor { compose.onAllNodes(hasText("添加节点+云端")).fetchSemanticsNodes().isEmpty() }
        compose.onNode(hasSetTextAction()).performTextInput("爱丽丝的生日是哪天")
        compose.onNodeWithContentDescription("发送").performClick()
        waitFor { synchronized(chatRequests) { chatRequests.isNotEmpty() } }
        val sent = synchronized(chatRequests) { chatRequests.first() }
        assertTrue(sent, sent.contains("【图谱记忆】") && sent.contains("生日：爱丽丝的生日是五月三日") && !sent.contains("最爱草莓蛋糕"))
        waitFor { !AssistantChatSession.get(TestDevice.context).sending }
    }

    @Test
    fun groupChatAtNamePicksTheLeadCharacter() {
        runBlocking {
            listOf("甲" to "你是甲，说话很慢。", "乙" to "你是乙，说话很快。").forEach { (name, persona) ->
                AiRepository().upsertCharacter(AiCharacterUpsertRequest(name = name, persona = persona, greeting = "", isActive = false, replacePrompt = true, tagIds = emptyList())).getOrThrow()
            }
        }
        compose.setContent { AssistantHostScreen(onBack = {}, landing = AssistantLanding.Characters) }
        waitForText("乙")
        compose.onAllNodes(isToggleable()).fetchSemanticsNodes().indices.forEach { compose.onAllNodes(isToggleable())[it].performScrollTo().performClick() }
        compose.onAllNodesWithText("开聊")[0].performScrollTo().performClick()
        compose.onNode(hasSetTextAction()).performTextInput("@乙 今天吃什么")
        compose.onNodeWithContentDescription("发送").performClick()
        waitFor { synchronized(chatRequests) { chatRequests.isNotEmpty() } }
        val system = synchronized(chatRequests) { chatRequests.first() }
        listOf("在场：甲、乙", "未指定时由 乙 主答", "你是甲，说话很慢。", "你是乙，说话很快。").forEach {
            assertTrue("system prompt carries $it", system.contains(it))
        }
        waitFor { !AssistantChatSession.get(TestDevice.context).sending }
    }

    @Test
    fun tavernPngCardsReadCharaBeforeCcv3AndRejectAPlainPicture() {
        fun chunk(type: String, data: ByteArray): ByteArray {
            val out = java.io.ByteArrayOutputStream()
            val len = java.nio.ByteBuffer.allocate(4).putInt(data.size).array()
            out.write(len); out.write(type.toByteArray()); out.write(data); out.write(ByteArray(4))
            return out.toByteArray()
        }
        val sig = byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A)
        fun png(vararg chunks: ByteArray) = tempFile("card${chunks.size}.PNG", sig + chunks.fold(ByteArray(0)) { a, b -> a + b } + chunk("IEND", ByteArray(0)))
        val v1 = java.util.Base64.getEncoder().encodeToString("""{"char_name":"老王","char_persona":"隔壁老王","first_message":"来了"}""".toByteArray())
        val v3 = java.util.Base64.getEncoder().encodeToString("""{"data":{"name":"新卡"}}""".toByteArray())
        // iTXt ccv3 (keyword, flags, language, translated keyword) first, tEXt chara after: chara wins.
        val card = TavernCards.parse(png(
            chunk("iTXt", "ccv3".toByteArray() + byteArrayOf(0, 0, 0) + "zh".toByteArray() + byteArrayOf(0, 0) + v3.toByteArray()),
            chunk("tEXt", "chara".toByteArray() + byteArrayOf(0) + v1.toByteArray()),
        ))
        assertEquals(listOf("老王", "隔壁老王", "来了"), listOf(card.name, card.description, card.firstMes))
        assertEquals("新卡", TavernCards.parse(png(chunk("iTXt", "ccv3".toByteArray() + byteArrayOf(0, 0, 0, 0, 0) + v3.toByteArray()))).name)
        assertTrue(runCatching { TavernCards.parse(png(chunk("tEXt", "Comment".toByteArray() + byteArrayOf(0) + "hi".toByteArray()))) }.isFailure)
    }

    @Test
    fun ownersEditClassifyAndTakeDownTheirCardsAndDrafts() {
        TestDevice.login("bob", "bob12345")
        var phase by mutableIntStateOf(0)
        compose.setContent {
            key(phase) {
                if (phase == 0) CharacterMarketBrowseScreen(onBackClick = {}, onImported = {})
                else AssistantHostScreen(onBack = {}, landing = AssistantLanding.DraftMarket)
            }
        }
        waitForText("数学小老师")
        compose.onNodeWithText("数学小老师").performClick()
        waitForText("编辑")
        compose.onNodeWithText("编辑").performClick()
        field("简介").performTextClearance()
        field("简介").performTextInput("讲题从不直接给答案")
        // A wrong category by hand, then the AI classifier puts the maths teacher back under 学习.
        compose.onAllNodesWithText("搞笑").onLast().performScrollTo().performClick()
        click("AI 分类")
        waitFor { compose.onAllNodes(hasText("分类中…")).fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("保存").performClick()
        waitFor { db { aiMarketCards.single { it.id == "card-1" }.summary } == "讲题从不直接给答案" }
        assertEquals("学习", db { aiMarketCards.single { it.id == "card-1" }.category })
        compose.onNodeWithText("下架").performClick()
        compose.onNodeWithText("删除").performClick()
        waitFor { db { aiMarketCards.none { it.id == "card-1" } } }

        phase = 1
        waitForText("和猫娘一起规划周末")
        click("改名")
        field("标题").performTextClearance()
        field("标题").performTextInput("周末去哪儿")
        compose.onNodeWithText("保存").performClick()
        // The typed title shows at once in its field; the rename is seen on the server.
        waitFor { db { aiMarketDrafts.single { it.id == "draft-1" }.title } == "周末去哪儿" }
        click("下架")
        compose.onAllNodesWithText("下架")[1].performClick()
        waitFor { db { aiMarketDrafts.none { it.id == "draft-1" } } }
    }
}
