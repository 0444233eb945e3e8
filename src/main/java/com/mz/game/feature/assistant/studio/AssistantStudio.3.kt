package com.mz.game.feature.assistant.studio

import android.view.ViewGroup
import android.webkit.WebViewClient
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.mz.game.feature.assistant.browser.BrowserAgent
import com.mz.game.feature.assistant.i18n.AssistantLang
import java.io.File

private fun readWorkspaceFileList(current: MutableState<List<File>>): List<File> {
    return current.value
}

private fun readWorkspaceFile(current: MutableState<File?>): File? {
    return current.value
}

private fun readWorkspaceString1(content: MutableState<String>): String {
    return content.value
}

private fun readWorkspaceString2(content: MutableState<String>): String {
    return content.value
}

private fun readWorkspaceString3(status: MutableState<String>): String {
    return status.value
}

private fun readWorkspaceString4(problems: MutableState<String>): String {
    return problems.value
}

private fun readWorkspaceString5(terminalLog: MutableState<String>): String {
    return terminalLog.value
}

private fun readWorkspaceString6(terminalStatus: MutableState<String>): String {
    return terminalStatus.value
}

// Browser agent pane: URL field with an open button above the agent's shared web view.
@Composable
fun BrowserAgentPane(url: String, onUrl: (String) -> Unit) {
    val context = LocalContext.current
    val agent = remember { BrowserAgent.get(context) }
    // Keyed on url, so a new url from the caller resets the field; a blank one falls back to the
    // page the agent already has open.
    var urlText by remember(url) { mutableStateOf(url.ifBlank { agent.currentUrl }) }

    // Keyed on Unit, this runs once when the pane enters composition, reporting the agent's
    // existing page to the caller so its url state matches the shared view.
    LaunchedEffect(Unit) {
        if (agent.currentUrl.isNotBlank()) {
            onUrl(agent.currentUrl)
        }
    }

    Column(modifier = Modifier.fillMaxSize()) {
        Text(text = AssistantLang.t(context, "browser_agent"), modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp), style = MaterialTheme.typography.bodySmall)
        Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                value = urlText,
                onValueChange = { urlText = it },
                singleLine = true,
                modifier = Modifier.weight(1f)
            )
            Spacer(modifier = Modifier.width(8.dp))
            // The field text goes as typed, with no trimming or checks, to both the agent and the
            // caller.
            Button(onClick = {
                agent.open(urlText)
                onUrl(urlText)
            }) { Text("Open") }
        }
        // The web view takes all the height left below the URL row.
        AndroidView(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            factory = {
                agent.webView.apply {
                    // The agent's web view is shared, so detach it from any previous parent first.
                    (parent as? ViewGroup)?.removeView(agent.webView)
                    // Having any WebViewClient makes links load inside this view rather than in an
                    // external browser app.
                    webViewClient = WebViewClient()
                }
            },
            update = {
                if (it.url != agent.currentUrl && agent.currentUrl.isNotBlank()) {
                    // Runs on every recomposition; comparing with the view's own URL avoids
                    // reloading a page it already shows, and a blank agent URL leaves the view
                    // untouched.
                    it.loadUrl(agent.currentUrl)
                }
            }
        )
    }
}
