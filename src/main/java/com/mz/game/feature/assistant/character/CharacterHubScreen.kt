package com.mz.game.feature.assistant.character

import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import com.mz.game.data.remote.dto.AiCharacterDto
import com.mz.game.data.remote.dto.AiCharacterUpsertRequest
import com.mz.game.data.remote.dto.AiConversationSummaryDto
import com.mz.game.data.remote.dto.AiPromptTagUpsertRequest
import com.mz.game.feature.assistant.AssistantChatSession
import com.mz.game.feature.assistant.AssistantLanding
import com.mz.game.feature.assistant.media.AttachmentIo
import com.mz.game.feature.assistant.onboarding.AiOnboardingStore
import com.mz.game.feature.assistant.ui.AssistantGlassCard
import com.mz.game.feature.assistant.ui.assistantChipColors
import kotlinx.coroutines.launch

/**
 * 角色中心：我的角色列表（开聊、绑定、多角色群聊、发布到市场、编辑、删除），一层层打开的
 * 角色编辑（头像、酒馆角色卡导入、标签）、标签库与标签编辑、AI 市场（角色卡 / 半成品两页）
 * 和历史聊天。[landing] 为 Market / DraftMarket 时直接进市场，History 时直接进历史。
 *
 * [publishingConversation] 不为空时弹出「发布半成品」框（对话页的历史菜单也经它发布），
 * 发布成功后进市场的半成品页；[publishDraftError] 是这个框的错误提示。
 * [marketCardId] / [draftId] 进市场时就打开这张卡 / 这条半成品的详情。
 */
@Composable
fun CharacterHubScreen(
    session: AssistantChatSession,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    landing: AssistantLanding = AssistantLanding.Characters,
    mustCreate: Boolean = false,
    publishingConversation: MutableState<AiConversationSummaryDto?> = remember { mutableStateOf(null) },
    publishDraftError: MutableState<String?> = remember { mutableStateOf(null) },
    marketCardId: String? = null,
    draftId: String? = null,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val onboarding = remember { AiOnboardingStore(context) }
    val startInHistory = landing == AssistantLanding.History
    val draft = remember { mutableStateOf<CharacterDraft?>(null) }
    val tagLibraryOpen = remember { mutableStateOf(false) }
    val tagDraft = remember { mutableStateOf<TagDraft?>(null) }
    val marketOpen = remember { mutableStateOf(landing == AssistantLanding.Market || landing == AssistantLanding.DraftMarket) }
    val draftTab = remember { mutableStateOf(landing == AssistantLanding.DraftMarket) }
    val historyOpen = remember { mutableStateOf(startInHistory) }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val groupIds = remember { mutableStateOf(onboarding.groupCharacterIds()) }
    val deleting = remember { mutableStateOf<AiCharacterDto?>(null) }
    val publishing = remember { mutableStateOf<AiCharacterDto?>(null) }

    // Back closes the innermost layer, the same order as the top bar's back button.
    BackHandler(enabled = draft.value != null || tagLibraryOpen.value || tagDraft.value != null || marketOpen.value || historyOpen.value || !mustCreate) {
        when {
            tagDraft.value != null -> tagDraft.value = null
            tagLibraryOpen.value -> tagLibraryOpen.value = false
            marketOpen.value -> marketOpen.value = false
            historyOpen.value -> if (startInHistory) onBack() else historyOpen.value = false
            draft.value != null -> draft.value = null
            else -> onBack()
        }
    }

    Scaffold(
        modifier = modifier.fillMaxSize(),
        topBar = {
            CharacterHubTopBar(mustCreate, session.characters, tagDraft, tagLibraryOpen, marketOpen, historyOpen, draft, startInHistory, onBack)
        },
        floatingActionButton = {
            if (draft.value == null && !tagLibraryOpen.value && tagDraft.value == null && !marketOpen.value && !historyOpen.value) {
                ExtendedFloatingActionButton(
                    onClick = { draft.value = CharacterDraft() },
                    // Material3 clears the text's semantics; the icon's description names the button.
                    icon = { Icon(Icons.Default.Add, contentDescription = "新建角色") },
                    text = { Text("新建角色") },
                )
            } else if (tagLibraryOpen.value && tagDraft.value == null) {
                ExtendedFloatingActionButton(
                    onClick = { tagDraft.value = TagDraft() },
                    icon = { Icon(Icons.Default.Add, contentDescription = "新建标签") },
                    text = { Text("新建标签") },
                )
            }
        },
    ) { padding ->
        val bodyModifier = Modifier.padding(padding).fillMaxSize()
        when {
            tagDraft.value != null -> TagEditor(session, tagDraft, bodyModifier)
            tagLibraryOpen.value -> TagLibrary(session, tagDraft, draft, bodyModifier)
            marketOpen.value -> Column(bodyModifier) {
                TabRow(selectedTabIndex = if (draftTab.value) 1 else 0) {
                    Tab(selected = !draftTab.value, onClick = { draftTab.value = false }, text = { Text("角色卡") })
                    Tab(selected = draftTab.value, onClick = { draftTab.value = true }, text = { Text("半成品对话") })
                }
                if (draftTab.value) {
                    ChatDraftMarketPane(session = session, onImported = onBack, modifier = Modifier.weight(1f), initialDraftId = draftId)
                } else {
                    CharacterMarketPane(
                        session = session,
                        onCharacterImported = { onBack() },
                        showHeader = false,
                        showBrowseButton = false,
                        modifier = Modifier.weight(1f),
                        initialCardId = marketCardId,
                    )
                }
            }
            historyOpen.value -> ConversationHistoryList(session, publishingConversation, publishDraftError, onBack, bodyModifier)
            draft.value != null -> CharacterEditor(session, draft, error, bodyModifier)
            else -> {
                val items = session.characters
                LazyColumn(
                    modifier = bodyModifier,
                    contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 8.dp, bottom = 88.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // The list pieces are called through invoke: as composable lambdas their classes
                    // would not match the calling convention of composable function types.
                    item {
                        CharacterListActions(busy.value, { tagLibraryOpen.value = true }, {
                            draftTab.value = false
                            marketOpen.value = true
                        }).invoke(this)
                    }
                    item {
                        OpenDraftMarketButton(busy.value) {
                            draftTab.value = true
                            marketOpen.value = true
                        }.invoke(this)
                    }
                    if (session.boundCharacterId != null || session.characterMode) {
                        item {
                            TextButton(onClick = {
                                session.enterDefaultAssistant()
                                onBack()
                            }) { Text("不用角色，回到默认助手") }
                        }
                    }
                    error.value?.let { message -> item { CharacterErrorText(message).invoke(this) } }
                    if (items.isEmpty() && session.charactersLoaded) {
                        item { Text("还没有角色，点右下角新建一个", color = GameColors.TextSecondary) }
                    }
                    items(
                        items.size,
                        key = ItemKeyLookup({ it.id }, items),
                        contentType = ItemContentTypeLookup({ null }, items),
                    ) { index ->
                        CharacterItemContent(
                            items = items,
                            boundId = session.boundCharacterId,
                            onPublish = { publishing.value = it },
                            busy = busy.value,
                            onEdit = { c ->
                                draft.value = CharacterDraft(
                                    id = c.id, name = c.name, persona = c.persona, greeting = c.greeting,
                                    replacePrompt = c.replacePrompt, avatarUrl = c.avatarUrl, tagIds = c.tags.map { it.id },
                                )
                            },
                            onDelete = { deleting.value = it },
                            onStartChat = { c ->
                                session.startChatWithCharacter(c.id)
                                onBack()
                            },
                            onBind = { c -> session.bindCharacter(c.id) },
                            groupIds = groupIds.value,
                            onGroupChange = { c, on ->
                                val next = if (on) groupIds.value + c.id else groupIds.value - c.id
                                onboarding.saveGroupCharacterIds(next)
                                groupIds.value = next
                            },
                        ).invoke(this, index)
                    }
                }
            }
        }
    }

    deleting.value?.let { c ->
        AlertDialog(
            onDismissRequest = { deleting.value = null },
            title = { Text("删除角色「${c.name}」？") },
            text = { Text("删除后不能恢复，和它的历史对话仍会保留。") },
            confirmButton = {
                TextButton(onClick = {
                    deleting.value = null
                    busy.value = true
                    scope.launch {
                        deleteCharacterAction(session, c)
                        if (c.id in groupIds.value) {
                            groupIds.value = groupIds.value - c.id
                            onboarding.saveGroupCharacterIds(groupIds.value)
                        }
                        busy.value = false
                    }
                }) { Text("删除") }
            },
            dismissButton = { TextButton(onClick = { deleting.value = null }) { Text("取消") } },
        )
    }
    publishing.value?.let { c -> PublishCardDialog(session, c, publishing, draftTab, marketOpen) }
    publishingConversation.value?.let { item ->
        PublishConversationDialog(session, item, publishingConversation, publishDraftError, draftTab, marketOpen, historyOpen)
    }
}

/**
 * 新建 / 编辑角色：头像、酒馆角色卡导入（卡里的世界书另存为标签挂上）、名称、人设、开场白、
 * 是否替换默认助手设定、标签（可就地新建）。保存先写角色，再传换过的头像。
 */
@Composable
private fun CharacterEditor(
    session: AssistantChatSession,
    draft: MutableState<CharacterDraft?>,
    error: MutableState<String?>,
    modifier: Modifier,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val d = draft.value ?: return
    val saving = remember { mutableStateOf(false) }
    val editorError = remember { mutableStateOf<String?>(null) }
    LaunchedEffect(Unit) { error.value = null }
    val newTagName = remember { mutableStateOf("") }
    val newTagContent = remember { mutableStateOf("") }
    val onDraftChange: (CharacterDraft) -> Unit = { draft.value = it }
    val avatarPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        val current = draft.value
        if (uri != null && current != null) scope.launch { pickCharacterAvatar(context, uri, current, onDraftChange) }
    }
    val cardPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        val current = draft.value
        if (uri != null && current != null) {
            scope.launch {
                runCatching {
                    importCharacterCard(context, uri, current, onDraftChange) { title, worldBook ->
                        scope.launch { draft.value?.let { addTagToDraftAction(session, title, worldBook, it, draft) } }
                    }
                }.onFailure { editorError.value = "角色卡读不出来：" + (it.message ?: "格式不对") }
            }
        }
    }

    Column(modifier.verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            CharacterAvatar(d.localAvatar?.let { Uri.fromFile(it).toString() } ?: d.avatarUrl.ifBlank { null }, d.name, size = 64)
            Spacer(Modifier.width(12.dp))
            OutlinedButton(onClick = { avatarPicker.launch("image/*") }) { Text("选择头像") }
            Spacer(Modifier.width(8.dp))
            OutlinedButton(onClick = { cardPicker.launch("*/*") }) { Text("导入酒馆角色卡") }
        }
        OutlinedTextField(d.name, { onDraftChange(d.copy(name = it)) }, Modifier.fillMaxWidth(), label = { Text("名称") }, singleLine = true)
        OutlinedTextField(
            d.persona,
            { onDraftChange(d.copy(persona = it.take(PERSONA_MAX_CHARS))) },
            Modifier.fillMaxWidth().heightIn(min = 120.dp, max = 260.dp),
            label = { Text("人设") },
            supportingText = { Text("${d.persona.length}/$PERSONA_MAX_CHARS") },
        )
        OutlinedTextField(d.greeting, { onDraftChange(d.copy(greeting = it)) }, Modifier.fillMaxWidth(), label = { Text("开场白") })
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("只用角色人设（替换默认助手设定）", Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
            Switch(checked = d.replacePrompt, onCheckedChange = { onDraftChange(d.copy(replacePrompt = it)) })
        }
        Text("标签", fontWeight = FontWeight.SemiBold)
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                session.promptTags.chunked(3).forEach { row ->
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        row.forEach { tag ->
                            val on = tag.id in d.tagIds
                            FilterChip(
                                selected = on,
                                onClick = { onDraftChange(d.copy(tagIds = if (on) d.tagIds - tag.id else d.tagIds + tag.id)) },
                                label = { Text(tag.name) },
                                colors = assistantChipColors(),
                            )
                        }
                    }
                }
            }
        }
        OutlinedTextField(newTagName.value, { newTagName.value = it }, Modifier.fillMaxWidth(), label = { Text("新标签名称") }, singleLine = true)
        OutlinedTextField(newTagContent.value, { newTagContent.value = it }, Modifier.fillMaxWidth(), label = { Text("新标签提示词") })
        OutlinedButton(
            onClick = {
                val name = newTagName.value.trim()
                val content = newTagContent.value.trim()
                scope.launch {
                    addTagToDraftAction(session, name, content, draft.value ?: d, draft)
                    newTagName.value = ""
                    newTagContent.value = ""
                }
            },
            enabled = newTagName.value.isNotBlank() && newTagContent.value.isNotBlank(),
        ) { Text("添加标签并挂上") }
        (editorError.value ?: error.value)?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
        Button(
            onClick = {
                if (d.name.isBlank()) {
                    editorError.value = "给角色起个名字"
                    return@Button
                }
                saving.value = true
                editorError.value = null
                scope.launch {
                    val current = draft.value ?: d
                    val wasActive = session.characters.firstOrNull { it.id == current.id }?.isActive ?: false
                    session.repository.upsertCharacter(
                        AiCharacterUpsertRequest(
                            id = current.id,
                            name = current.name.trim(),
                            persona = current.persona,
                            greeting = current.greeting,
                            isActive = wasActive,
                            replacePrompt = current.replacePrompt,
                            tagIds = current.tagIds,
                        ),
                    ).onSuccess { id ->
                        val avatar = current.localAvatar
                        if (avatar != null && id.isNotBlank()) {
                            session.repository.uploadCharacterAvatar(id, avatar, AttachmentIo.guessImageMime(avatar.name), avatar.name)
                                .onFailure { error.value = "角色已保存，头像上传失败：" + it.message }
                        }
                        session.reloadCharacters()
                        draft.value = null
                    }.onFailure { editorError.value = it.message ?: "保存失败" }
                    saving.value = false
                }
            },
            enabled = !saving.value,
            modifier = Modifier.fillMaxWidth(),
        ) { Text(if (saving.value) "保存中…" else "保存角色") }
    }
}

/** 标签库：每条标签可编辑、删除（删掉的也从正在编辑的角色上摘下）。 */
@Composable
private fun TagLibrary(
    session: AssistantChatSession,
    tagDraft: MutableState<TagDraft?>,
    draft: MutableState<CharacterDraft?>,
    modifier: Modifier,
) {
    val scope = rememberCoroutineScope()
    LazyColumn(modifier, contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        if (session.promptTags.isEmpty()) {
            item { Text("还没有标签", color = GameColors.TextSecondary) }
        }
        items(session.promptTags.size, key = { session.promptTags[it].id }) { i ->
            val tag = session.promptTags[i]
            AssistantGlassCard(Modifier.fillMaxWidth()) {
                Row(Modifier.padding(start = 14.dp, top = 8.dp, bottom = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(tag.name, fontWeight = FontWeight.SemiBold)
                        Text(
                            tag.promptContent,
                            style = MaterialTheme.typography.bodySmall,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                    IconButton(onClick = {
                        tagDraft.value = TagDraft(tag.id, tag.name, tag.description, tag.promptContent, tag.tagType)
                    }) { Icon(Icons.Default.Edit, contentDescription = "编辑") }
                    IconButton(onClick = { scope.launch { deleteCharacterTag(session, tag, draft) } }) {
                        Icon(Icons.Default.Delete, contentDescription = "删除")
                    }
                }
            }
        }
    }
}

/** 标签编辑：名称、说明、提示词；保存后回到标签库。 */
@Composable
private fun TagEditor(session: AssistantChatSession, tagDraft: MutableState<TagDraft?>, modifier: Modifier) {
    val scope = rememberCoroutineScope()
    val t = tagDraft.value ?: return
    val saving = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    Column(modifier.verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        OutlinedTextField(t.name, { tagDraft.value = t.copy(name = it) }, Modifier.fillMaxWidth(), label = { Text("名称") }, singleLine = true)
        OutlinedTextField(t.description, { tagDraft.value = t.copy(description = it) }, Modifier.fillMaxWidth(), label = { Text("说明") })
        OutlinedTextField(
            t.promptContent,
            { tagDraft.value = t.copy(promptContent = it) },
            Modifier.fillMaxWidth().heightIn(min = 120.dp),
            label = { Text("提示词") },
        )
        error.value?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
        Button(
            onClick = {
                saving.value = true
                scope.launch {
                    val current = tagDraft.value ?: t
                    session.repository.upsertTag(
                        AiPromptTagUpsertRequest(
                            id = current.id,
                            name = current.name.trim(),
                            description = current.description,
                            promptContent = current.promptContent,
                            tagType = current.tagType,
                        ),
                    ).onSuccess {
                        session.reloadCharacters()
                        tagDraft.value = null
                    }.onFailure { error.value = it.message ?: "保存失败" }
                    saving.value = false
                }
            },
            enabled = !saving.value && t.name.isNotBlank() && t.promptContent.isNotBlank(),
            modifier = Modifier.fillMaxWidth(),
        ) { Text(if (saving.value) "保存中…" else "保存标签") }
    }
}

/** 历史聊天：点一条接着聊，可发布为半成品或删除。 */
@Composable
private fun ConversationHistoryList(
    session: AssistantChatSession,
    publishingConversation: MutableState<AiConversationSummaryDto?>,
    publishDraftError: MutableState<String?>,
    onBack: () -> Unit,
    modifier: Modifier,
) {
    val scope = rememberCoroutineScope()
    val items = session.conversations
    LazyColumn(modifier, contentPadding = PaddingValues(vertical = 8.dp)) {
        if (items.isEmpty()) item { Text("还没有对话记录", Modifier.padding(16.dp), color = GameColors.TextSecondary) }
        items(
            items.size,
            key = ConversationItemKey({ (it as AiConversationSummaryDto).id }, items),
            contentType = ConversationItemContentType(ConversationNullContentType, items),
        ) { i ->
            val item = items[i]
            ConversationHistoryItemContent(
                owner = session.characters.firstOrNull { it.id == item.characterId },
                onOpen = { session.openConversation(it); onBack() },
                item = item,
                onPublish = {
                    publishDraftError.value = null
                    publishingConversation.value = it
                },
                onDelete = { scope.launch { deleteConversationAction(session, it) } },
            )()
        }
    }
}

/** 把角色发布到角色卡市场：简介、分类（可 AI 分类）、可选预览图。 */
@Composable
private fun PublishCardDialog(
    session: AssistantChatSession,
    item: AiCharacterDto,
    publishing: MutableState<AiCharacterDto?>,
    draftTab: MutableState<Boolean>,
    marketOpen: MutableState<Boolean>,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val summary = remember(item.id) { mutableStateOf("") }
    val category = remember(item.id) { mutableStateOf("") }
    val previewUri = remember(item.id) { mutableStateOf<Uri?>(null) }
    val publishError = remember { mutableStateOf("") }
    val publishBusy = remember { mutableStateOf(false) }
    val classifyError = remember { mutableStateOf<String?>(null) }
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        if (uri != null) previewUri.value = uri
    }
    AlertDialog(
        onDismissRequest = { if (!publishBusy.value) publishing.value = null },
        // A platform-width dialog window is measured at two widths, and its text field keeps
        // rewriting its layout for each, so the window never settles: this one takes the screen's width.
        modifier = Modifier.padding(horizontal = 24.dp),
        properties = DialogProperties(usePlatformDefaultWidth = false),
        title = { Text("发布「${item.name}」到角色卡市场") },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                OutlinedTextField(summary.value, { summary.value = it }, Modifier.fillMaxWidth(), label = { Text("一句话简介") })
                MarketCategoryPicker(category, item.name, summary.value, item.persona, session, classifyError)
                TextButton(onClick = { picker.launch("image/*") }) {
                    Text(if (previewUri.value == null) "选预览图（可不选）" else "已选预览图，点此换一张")
                }
                val message = publishError.value.ifBlank { classifyError.value.orEmpty() }
                if (message.isNotBlank()) Text(message, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
            }
        },
        confirmButton = {
            Button(
                onClick = {
                    publishBusy.value = true
                    publishError.value = ""
                    scope.launch {
                        publishMarketCard(
                            session, item, summary.value.trim(), category.value, previewUri.value,
                            publishError, publishBusy, context, publishing, draftTab, marketOpen,
                        )
                    }
                },
                enabled = !publishBusy.value,
            ) { Text(if (publishBusy.value) "发布中…" else "发布") }
        },
        dismissButton = { TextButton(onClick = { publishing.value = null }) { Text("取消") } },
    )
}

/** 把一段对话发布为半成品：标题、简介和必选的图标。 */
@Composable
private fun PublishConversationDialog(
    session: AssistantChatSession,
    item: AiConversationSummaryDto,
    publishingConversation: MutableState<AiConversationSummaryDto?>,
    publishDraftError: MutableState<String?>,
    draftTab: MutableState<Boolean>,
    marketOpen: MutableState<Boolean>,
    historyOpen: MutableState<Boolean>,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val title = remember(item.id) { mutableStateOf(item.title) }
    val summary = remember(item.id) { mutableStateOf("") }
    val iconUri = remember(item.id) { mutableStateOf<Uri?>(null) }
    val publishBusy = remember { mutableStateOf(false) }
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        if (uri != null) iconUri.value = uri
    }
    AlertDialog(
        onDismissRequest = { if (!publishBusy.value) publishingConversation.value = null },
        title = { Text("发布为半成品对话") },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                OutlinedTextField(title.value, { title.value = it }, Modifier.fillMaxWidth(), label = { Text("标题") }, singleLine = true)
                OutlinedTextField(summary.value, { summary.value = it }, Modifier.fillMaxWidth(), label = { Text("简介") })
                TextButton(onClick = { picker.launch("image/*") }) {
                    Text(if (iconUri.value == null) "选一张图标（必选）" else "已选图标，点此换一张")
                }
                publishDraftError.value?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
            }
        },
        confirmButton = {
            Button(
                onClick = {
                    val icon = iconUri.value ?: return@Button
                    publishBusy.value = true
                    publishDraftError.value = null
                    scope.launch {
                        publishMarketDraft(
                            session, item, title.value.trim(), summary.value.trim(), publishDraftError, publishBusy,
                            context, icon, publishingConversation, draftTab, marketOpen, historyOpen,
                        )
                    }
                },
                enabled = !publishBusy.value && iconUri.value != null && title.value.isNotBlank(),
            ) { DraftPublishButtonLabel(publishBusy.value) }
        },
        dismissButton = { TextButton(onClick = { publishingConversation.value = null }) { Text("取消") } },
    )
}
