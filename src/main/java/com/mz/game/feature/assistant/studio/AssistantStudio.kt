package com.mz.game.feature.assistant.studio

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.mz.game.data.remote.dto.AiMemoryNodeDto
import com.mz.game.data.repository.AiRepository
import com.mz.game.feature.assistant.i18n.AssistantLang
import com.mz.game.feature.assistant.memory.MemoryGraphStore
import com.mz.game.feature.assistant.ui.AssistantGlassCard
import com.mz.game.feature.assistant.ui.AssistantPaneColumn
import kotlinx.coroutines.launch

// A scrollable column that shows a guide title and one glass card per
// capability key, with each card's label looked up by key.
@Composable
fun CapabilityGuidePane() {
    val context = LocalContext.current
    val keys = listOf(
        "ubuntu", "ssh", "editor", "browser_agent", "nodes",
        "autoglm", "graph", "tavern", "group", "avatar", "theme", "i18n", "tts",
    )
    // Padding follows verticalScroll, so the 16dp inset lies inside the scrolled content and
    // scrolls with it.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            AssistantLang.t(context, "guide_title"),
            fontWeight = FontWeight.SemiBold,
        )
        // Cards follow the order of keys, and each key is also the lookup key for its label, so a
        // new capability needs a matching AssistantLang.t entry.
        keys.forEach { key ->
            AssistantGlassCard(modifier = Modifier.fillMaxWidth()) {
                // Padding on the Text keeps the label 14dp inside the card edge.
                Text(
                    AssistantLang.t(context, key),
                    modifier = Modifier.padding(14.dp),
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
    }
}

// Memory graph editor: shows the local graph dump, lets the user add nodes and relations,
// and reports how many entries are backed up in the cloud.
@Composable
fun MemoryStudioPane(
    cloud: List<AiMemoryNodeDto>,
    repository: AiRepository,
    onReload: () -> Unit,
) {
    val context = LocalContext.current
    // A new store is built only when repository changes; otherwise it survives recomposition.
    val store = remember(repository) { MemoryGraphStore(repository) }
    val scope = rememberCoroutineScope()
    // Placeholder text shown until the first dump completes.
    val graphTextState = remember { mutableStateOf("加载中…") }
    var graphText by graphTextState
    val titleState = remember { mutableStateOf("") }
    var title by titleState
    val bodyState = remember { mutableStateOf("") }
    var body by bodyState
    val fromIdState = remember { mutableStateOf("") }
    var fromId by fromIdState
    val toIdState = remember { mutableStateOf("") }
    var toId by toIdState
    // Default relation label; the user may overwrite it.
    val relationState = remember { mutableStateOf("related") }
    var relation by relationState

    // Keyed on store, so the dump reloads whenever a new repository yields a new store. It does
    // not reload on recomposition.
    LaunchedEffect(store) { graphText = store.dump() }

    AssistantPaneColumn {
        Text("图谱记忆", fontWeight = FontWeight.SemiBold)
        Text(AssistantLang.t(context, "graph"), style = MaterialTheme.typography.bodySmall)
        OutlinedTextField(value = title, onValueChange = { title = it }, modifier = Modifier.fillMaxWidth(), label = { Text("标题") })
        OutlinedTextField(value = body, onValueChange = { body = it }, modifier = Modifier.fillMaxWidth(), label = { Text("内容") })
        Button(onClick = {
            scope.launch {
                // The new node's id is written into the start-ID field, so it becomes the next
                // relation's starting point.
                saveMemoryNode(repository, store, onReload, titleState, bodyState, graphTextState, fromIdState)
            }
        }, modifier = Modifier.fillMaxWidth()) { Text("添加节点+云端") }
        Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(value = fromId, onValueChange = { fromId = it }, modifier = Modifier.weight(1f), label = { Text("起点 ID") })
            OutlinedTextField(value = toId, onValueChange = { toId = it }, modifier = Modifier.weight(1f), label = { Text("终点 ID") })
        }
        OutlinedTextField(value = relation, onValueChange = { relation = it }, modifier = Modifier.fillMaxWidth(), label = { Text("关系") })
        OutlinedButton(onClick = {
            scope.launch { linkMemoryNodes(store, fromIdState, toIdState, relationState, graphTextState) }
        }, modifier = Modifier.fillMaxWidth()) { Text("添加关系") }
        Text(graphText, modifier = Modifier.padding(top = 8.dp), style = MaterialTheme.typography.bodySmall, fontFamily = FontFamily.Monospace)
        // When the cloud list is empty, no backup count is shown, not even zero.
        if (cloud.isNotEmpty()) {
            Text("云端备份 ${cloud.size} 条", style = MaterialTheme.typography.labelMedium)
        }
    }
}
