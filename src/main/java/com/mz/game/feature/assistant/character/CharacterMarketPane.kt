package com.mz.game.feature.assistant.character

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.mz.game.data.remote.dto.AiMarketCardDto
import com.mz.game.feature.assistant.AssistantChatSession
import com.mz.game.feature.assistant.ui.AssistantSectionTitle
import com.mz.game.feature.assistant.ui.assistantChipColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 角色卡市场：搜索、最新/热门、只看自己发布的、按分类筛；两列卡片，下拉刷新，滑到底接着加载。
 * 点卡看详情，「导入并开聊」把卡导入为自己的角色并用它开一段新对话，随后调 [onCharacterImported]。
 * 自己的卡（或有权编辑的）可编辑、换预览图、下架。[initialCardId] 进来就打开这张卡的详情。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CharacterMarketPane(
    session: AssistantChatSession,
    onCharacterImported: (String) -> Unit,
    initialCardId: String? = null,
    showHeader: Boolean = true,
    showBrowseButton: Boolean = true,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val gridState = rememberLazyGridState()
    val cards = remember { mutableStateListOf<AiMarketCardDto>() }
    val loading = remember { mutableStateOf(false) }
    val mineOnly = remember { mutableStateOf(false) }
    val detail = remember { mutableStateOf<AiMarketCardDto?>(null) }
    val editing = remember { mutableStateOf<AiMarketCardDto?>(null) }
    val removing = remember { mutableStateOf<AiMarketCardDto?>(null) }
    val previewTarget = remember { mutableStateOf<AiMarketCardDto?>(null) }
    val loadingMore = remember { mutableStateOf(false) }
    val hasMore = remember { mutableStateOf(false) }
    val hot = remember { mutableStateOf(false) }
    val query = remember { mutableStateOf("") }
    val category = remember { mutableStateOf("") }
    val refreshing = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    val actionError = remember { mutableStateOf<String?>(null) }
    val categories = remember { mutableStateOf(MARKET_CATEGORIES) }
    val browseOpen = remember { mutableStateOf(false) }

    val pickPreview = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        val target = previewTarget.value
        previewTarget.value = null
        if (uri != null && target != null) {
            scope.launch { pickMarketPreview(session, target, context, uri, actionError, cards, detail, editing) }
        }
    }

    // A full load for the first frame and again whenever the sort, mine-only filter or category changes.
    LaunchedEffect(session) {
        snapshotFlow { listOf(if (hot.value) "hot" else "new", if (mineOnly.value) "mine" else "", category.value) }
            .collect(CategoriesLoadCollector(cards, session, hot, query, mineOnly, category, refreshing, loading, loadingMore, hasMore, error, categories))
    }
    // Scrolling near the end appends the next page.
    LaunchedEffect(gridState) {
        snapshotFlow {
            val last = gridState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1
            last >= 0 && last >= gridState.layoutInfo.totalItemsCount - 2 && hasMore.value
        }.collect(ReloadFlagCollector(cards, session, hot, query, mineOnly, category, refreshing, loading, loadingMore, hasMore, error, categories))
    }
    LaunchedEffect(initialCardId) {
        if (!initialCardId.isNullOrBlank()) {
            session.repository.getMarketCard(initialCardId).onSuccess { detail.value = it }
                .onFailure { actionError.value = it.message }
        }
    }
    val search: () -> Unit = {
        scope.launch {
            CharacterMarketLoadAction(cards, session, hot, query, mineOnly, category, refreshing, loading, loadingMore, hasMore, error, categories)(this)
        }
    }

    Column(modifier) {
        if (showHeader) {
            Row(Modifier.padding(start = 16.dp, end = 8.dp, top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.weight(1f)) { AssistantSectionTitle("角色卡市场", "一键导入别人分享的角色，也能发布自己的") }
                if (showBrowseButton) TextButton(onClick = { browseOpen.value = true }) { Text("全屏浏览") }
            }
        }
        OutlinedTextField(
            value = query.value,
            onValueChange = { query.value = it },
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
            singleLine = true,
            placeholder = { Text("搜索角色卡") },
            trailingIcon = { IconButton(onClick = search) { Icon(Icons.Default.Search, contentDescription = "搜索") } },
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            keyboardActions = KeyboardActions(onSearch = { search() }),
        )
        Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            FilterChip(selected = !hot.value, onClick = { hot.value = false }, label = { Text("最新") }, colors = assistantChipColors())
            FilterChip(selected = hot.value, onClick = { hot.value = true }, label = { Text("热门") }, colors = assistantChipColors())
            FilterChip(selected = mineOnly.value, onClick = { mineOnly.value = !mineOnly.value }, label = { Text("我发布的") }, colors = assistantChipColors())
            FilterChip(selected = category.value.isBlank(), onClick = { category.value = "" }, label = { Text("全部") }, colors = assistantChipColors())
            categories.value.forEach { c ->
                FilterChip(selected = category.value == c, onClick = { category.value = c }, label = { Text(c) }, colors = assistantChipColors())
            }
        }
        val message = error.value.ifBlank { actionError.value.orEmpty() }
        if (message.isNotBlank()) {
            Row(Modifier.padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(message, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall, modifier = Modifier.weight(1f))
                if (error.value.isNotBlank()) {
                    TextButton(onClick = {
                        scope.launch {
                            CharacterMarketReloadAction(cards, session, hot, query, mineOnly, category, refreshing, loading, loadingMore, hasMore, error, categories)(this)
                        }
                    }) { Text("重试") }
                }
            }
        }
        PullToRefreshBox(
            isRefreshing = refreshing.value,
            onRefresh = {
                scope.launch {
                    CharacterMarketRefreshAction(refreshing, cards, session, hot, query, mineOnly, category, loading, loadingMore, hasMore, error, categories)(this)
                }
            },
            modifier = Modifier.fillMaxWidth().weight(1f),
        ) {
            CharacterMarketGridContent(
                gridState, scope, session, cards, loading, mineOnly, detail, editing, loadingMore, hasMore,
                hot, query, category, refreshing, error, categories,
            )
        }
    }

    detail.value?.let { card ->
        MarketCardDetailDialog(
            card = card,
            session = session,
            detail = detail,
            editing = editing,
            removing = removing,
            error = actionError,
            onCharacterImported = onCharacterImported,
        )
    }
    editing.value?.let { card ->
        MarketCardEditDialog(
            card = card,
            session = session,
            onPickPreview = {
                previewTarget.value = card
                pickPreview.launch("image/*")
            },
            onSaved = { updated ->
                applyCard(cards, detail, editing, updated)
                editing.value = null
            },
            onDismiss = { editing.value = null },
        )
    }
    removing.value?.let { card ->
        AlertDialog(
            onDismissRequest = { removing.value = null },
            title = { Text("下架这张角色卡？") },
            text = { Text("「${card.name}」将从市场移除，已导入的人不受影响。") },
            confirmButton = { CharacterMarketPaneRemoveContent(scope, session, card, removing, cards, detail, actionError).Content() },
            dismissButton = { TextButton(onClick = { removing.value = null }) { Text("取消") } },
        )
    }
    if (browseOpen.value) {
        Dialog(onDismissRequest = { browseOpen.value = false }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
            CharacterMarketBrowseScreen(
                onBackClick = { browseOpen.value = false },
                onImported = { id ->
                    browseOpen.value = false
                    onCharacterImported(id)
                },
            )
        }
    }
}

/**
 * 拉一页角色卡。[reset] 时从头拉并替换列表；否则在已有张数后接着拉（在途或没有更多时不拉）。
 * 服务端给了分类表就替换 [categories]。结束时清掉三种加载状态。
 */
internal suspend fun characterMarketPaneLoad(
    cards: SnapshotStateList<AiMarketCardDto>,
    session: AssistantChatSession,
    hot: MutableState<Boolean>,
    query: MutableState<String>,
    mineOnly: MutableState<Boolean>,
    category: MutableState<String>,
    refreshing: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>,
    hasMore: MutableState<Boolean>,
    error: MutableState<String>,
    categories: MutableState<List<String>>,
    reset: Boolean,
) {
    if (reset) {
        loading.value = true
    } else {
        if (loadingMore.value || loading.value || !hasMore.value) return
        loadingMore.value = true
    }
    error.value = ""
    val offset = if (reset) 0 else cards.size
    val filter = listOf(query.value.trim(), mineOnly.value, hot.value, category.value)
    val result = session.repository.listMarketCards(query.value.trim(), mineOnly.value, hot.value, category.value, offset, 20)
    if (!reset && (loading.value || cards.size != offset || filter != listOf(query.value.trim(), mineOnly.value, hot.value, category.value))) {
        // The list was reloaded or the filter changed while this page was in flight; it no longer applies.
        loadingMore.value = false
        return
    }
    result
        .onSuccess { page ->
            if (reset) cards.clear()
            // The grid keys by id, so a card already shown is not added twice.
            val known = cards.map { it.id }.toSet()
            cards.addAll(page.cards.filter { it.id !in known })
            hasMore.value = page.hasMore
            if (page.categories.isNotEmpty()) categories.value = page.categories
        }
        .onFailure { error.value = it.message ?: "加载角色卡市场失败" }
    loading.value = false
    loadingMore.value = false
    refreshing.value = false
}

/** 网格底部：加载中转圈，否则「加载更多」。 */
@Composable
internal fun CharacterMarketLoadMoreFooter(
    scope: CoroutineScope,
    session: AssistantChatSession,
    loadingMore: MutableState<Boolean>,
    cards: SnapshotStateList<AiMarketCardDto>,
    hot: MutableState<Boolean>,
    query: MutableState<String>,
    mineOnly: MutableState<Boolean>,
    category: MutableState<String>,
    refreshing: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    hasMore: MutableState<Boolean>,
    error: MutableState<String>,
    categories: MutableState<List<String>>,
) {
    Box(Modifier.fillMaxWidth().padding(vertical = 8.dp), contentAlignment = Alignment.Center) {
        if (loadingMore.value) {
            CircularProgressIndicator()
        } else {
            OutlinedButton(onClick = {
                scope.launch {
                    characterMarketPaneLoad(cards, session, hot, query, mineOnly, category, refreshing, loading, loadingMore, hasMore, error, categories, reset = false)
                }
            }) { Text("加载更多") }
        }
    }
}

/** 用服务端返回的新卡替换列表里同 id 的那张，详情 / 编辑开着的也一并更新。 */
internal fun applyCard(
    cards: SnapshotStateList<AiMarketCardDto>,
    detail: MutableState<AiMarketCardDto?>,
    editing: MutableState<AiMarketCardDto?>,
    updated: AiMarketCardDto,
) {
    val i = cards.indexOfFirst { it.id == updated.id }
    if (i >= 0) cards[i] = updated
    if (detail.value?.id == updated.id) detail.value = updated
    if (editing.value?.id == updated.id) editing.value = updated
}

/** 角色卡详情：配图、作者与分类、简介、人设、开场白；导入并开聊，自己的卡可编辑 / 下架。 */
@Composable
private fun MarketCardDetailDialog(
    card: AiMarketCardDto,
    session: AssistantChatSession,
    detail: MutableState<AiMarketCardDto?>,
    editing: MutableState<AiMarketCardDto?>,
    removing: MutableState<AiMarketCardDto?>,
    error: MutableState<String?>,
    onCharacterImported: (String) -> Unit,
) {
    val scope = rememberCoroutineScope()
    val importing = remember { mutableStateOf(false) }
    // The list entry shows at once; the full card replaces it when it arrives.
    LaunchedEffect(card.id) { session.repository.getMarketCard(card.id).onSuccess { if (detail.value?.id == it.id) detail.value = it } }
    AlertDialog(
        onDismissRequest = { detail.value = null },
        title = { Text(card.name) },
        text = {
            Column(Modifier.heightIn(max = 460.dp).verticalScroll(rememberScrollState())) {
                MarketCoverImage(
                    url = card.previewUrl.ifBlank { card.avatarUrl },
                    contentDescription = card.name,
                    modifier = Modifier.fillMaxWidth().height(160.dp).clip(RoundedCornerShape(12.dp)),
                )
                Text(
                    listOfNotNull("@" + card.authorName, card.category.ifBlank { null }, "导入 ${card.imports} 次").joinToString(" · "),
                    modifier = Modifier.padding(top = 8.dp),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                if (card.summary.isNotBlank()) Text(card.summary, modifier = Modifier.padding(top = 6.dp))
                if (card.tags.isNotEmpty()) {
                    Text("标签：" + card.tags.joinToString("、") { it.name }, modifier = Modifier.padding(top = 6.dp), style = MaterialTheme.typography.bodySmall)
                }
                if (card.persona.isNotBlank()) {
                    Text("人设", modifier = Modifier.padding(top = 8.dp), style = MaterialTheme.typography.labelMedium)
                    Text(card.persona, style = MaterialTheme.typography.bodySmall)
                }
                if (card.greeting.isNotBlank()) {
                    Text("开场白", modifier = Modifier.padding(top = 8.dp), style = MaterialTheme.typography.labelMedium)
                    Text(card.greeting, style = MaterialTheme.typography.bodySmall)
                }
                if (card.mine || card.canEdit) {
                    Row(Modifier.padding(top = 8.dp)) {
                        TextButton(onClick = { editing.value = card }) { Text("编辑") }
                        TextButton(onClick = { removing.value = card }) { Text("下架") }
                    }
                }
                error.value?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
            }
        },
        confirmButton = {
            Button(
                onClick = {
                    importing.value = true
                    error.value = null
                    scope.launch {
                        session.repository.importMarketCard(card.id)
                            .onSuccess { id ->
                                session.reloadCharacters()
                                session.startChatWithCharacter(id)
                                detail.value = null
                                onCharacterImported(id)
                            }
                            .onFailure { error.value = it.message ?: "导入失败" }
                        importing.value = false
                    }
                },
                enabled = !importing.value,
            ) { with(MarketCardDetailImportLabel(importing.value)) { Content() } }
        },
        dismissButton = { TextButton(onClick = { detail.value = null }) { Text("关闭") } },
    )
}

/** 编辑自己上架的卡：名称、简介、人设、开场白、分类（可让 AI 分类），可换预览图。 */
@Composable
private fun MarketCardEditDialog(
    card: AiMarketCardDto,
    session: AssistantChatSession,
    onPickPreview: () -> Unit,
    onSaved: (AiMarketCardDto) -> Unit,
    onDismiss: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val name = remember(card.id) { mutableStateOf(card.name) }
    val summary = remember(card.id) { mutableStateOf(card.summary) }
    val persona = remember(card.id) { mutableStateOf(card.persona) }
    val greeting = remember(card.id) { mutableStateOf(card.greeting) }
    val category = remember(card.id) { mutableStateOf(card.category) }
    val error = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("编辑角色卡") },
        text = {
            Column(Modifier.heightIn(max = 480.dp).verticalScroll(rememberScrollState())) {
                MarketCoverImage(
                    url = card.previewUrl.ifBlank { card.avatarUrl },
                    contentDescription = card.name,
                    modifier = Modifier.fillMaxWidth().height(120.dp).clip(RoundedCornerShape(12.dp)),
                )
                TextButton(onClick = onPickPreview) { Text("换预览图") }
                OutlinedTextField(name.value, { name.value = it }, Modifier.fillMaxWidth(), label = { Text("名称") }, singleLine = true)
                OutlinedTextField(summary.value, { summary.value = it }, Modifier.fillMaxWidth(), label = { Text("简介") })
                OutlinedTextField(persona.value, { persona.value = it.take(PERSONA_MAX_CHARS) }, Modifier.fillMaxWidth().heightIn(max = 200.dp), label = { Text("人设") })
                OutlinedTextField(greeting.value, { greeting.value = it }, Modifier.fillMaxWidth(), label = { Text("开场白") })
                MarketCategoryPicker(category, name.value, summary.value, persona.value, session, error)
                error.value?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
            }
        },
        confirmButton = {
            Button(
                onClick = {
                    busy.value = true
                    error.value = null
                    scope.launch { saveMarketCardEdit(session, card, name, summary, persona, greeting, category, onSaved, error, busy) }
                },
                enabled = !busy.value && name.value.isNotBlank(),
            ) { with(MarketCardEditBusyLabel(busy)) { Content() } }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
    )
}

/** 分类选择：固定分类的胶囊，外加「AI 分类」按名称、简介和人设让服务端给一个分类。 */
@Composable
internal fun MarketCategoryPicker(
    category: MutableState<String>,
    name: String,
    summary: String,
    persona: String,
    session: AssistantChatSession,
    error: MutableState<String?>,
) {
    val scope = rememberCoroutineScope()
    val classifying = remember { mutableStateOf(false) }
    Row(
        Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(top = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        TextButton(
            onClick = {
                classifying.value = true
                scope.launch {
                    session.repository.classifyMarketCard(name, summary, persona)
                        .onSuccess { if (it.isNotBlank()) category.value = it }
                        .onFailure { error.value = it.message ?: "分类失败" }
                    classifying.value = false
                }
            },
            enabled = !classifying.value,
        ) { Text(if (classifying.value) "分类中…" else "AI 分类") }
        MARKET_CATEGORIES.forEach { c ->
            FilterChip(selected = category.value == c, onClick = { category.value = c }, label = { Text(c) }, colors = assistantChipColors())
        }
    }
}
