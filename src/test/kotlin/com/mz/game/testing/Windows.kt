package com.mz.game.testing

import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString

/**
 * The device's windows as a user meets them, read without the compose rule: under Robolectric a
 * dialog whose content wraps a text field never lets the rule get idle, so its node queries time
 * out. This reads each window's semantics tree (merged, as on screen) and runs the semantics
 * actions a tap or typing would.
 */
object Windows {
    /** The windows on screen, bottom to top: the activity's, then dialogs, menus and overlays. */
    fun all(): List<View> = WindowManagerGlobal.getInstance().windowViews.filter { it.isShown }

    /** The compose roots [v] holds. */
    fun roots(v: View): List<RootForTest> = when (v) {
        is RootForTest -> listOf(v)
        is ViewGroup -> (0 until v.childCount).flatMap { roots(v.getChildAt(it)) }
        else -> emptyList()
    }

    private fun SemanticsNode.all(): List<SemanticsNode> = listOf(this) + children.flatMap { it.all() }

    /** The nodes of [window], in drawing order. */
    fun nodes(window: View): List<SemanticsNode> = roots(window).flatMap { it.semanticsOwner.rootSemanticsNode.all() }

    /** What [node] shows: its texts and typed text. */
    fun texts(node: SemanticsNode) = node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
        listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text)

    /** The innermost clickable node holding [node]: what a finger on it lands on. */
    fun holder(node: SemanticsNode): SemanticsNode? =
        generateSequence(node) { it.parent }.firstOrNull { it.config.getOrNull(SemanticsActions.OnClick) != null }

    /** True when what a finger on [node] lands on is disabled: a tap there does nothing. */
    fun disabled(node: SemanticsNode) = SemanticsProperties.Disabled in (holder(node) ?: node).config

    /** Taps [node] through its innermost clickable holder; false when nothing holding it is clickable or it is disabled. */
    fun click(node: SemanticsNode): Boolean {
        val target = holder(node)?.takeUnless { disabled(it) }
        return target?.config?.get(SemanticsActions.OnClick)?.action?.invoke() != null
    }

    /** Types [text] into the field [node], focusing it first as a tap would. */
    fun type(node: SemanticsNode, text: String, pump: () -> Unit) {
        if (node.config.getOrNull(SemanticsProperties.Focused) == false) {
            node.config.getOrNull(SemanticsActions.RequestFocus)?.action?.invoke()
            pump()
        }
        node.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
    }
}
