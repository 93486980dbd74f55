package com.calvenix.testing

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import org.robolectric.Shadows.shadowOf

/**
 * Drives a Compose screen under Robolectric through its semantics tree (the Compose ui-test
 * libraries are not served here): reads the texts on screen, clicks and types.
 */
class ComposeDriver(private val window: () -> View) {

    /** Drives the topmost Compose window: a dialog or bottom sheet opened over the activity, else the activity. */
    constructor(activity: Activity) : this({ topmost(activity) })

    /** Drives [window] instead, such as the topmost dialog or sheet. */
    constructor(activity: Activity, window: () -> View) : this(window)

    /**
     * Lays out what was composed before each read, as the Compose test rule does, so new nodes are
     * placed even when Robolectric runs no frame (lists that gain rows).
     */
    var layOut = false

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The semantics nodes on screen, after running the main looper unless [settle] is false. */
    fun nodes(settle: Boolean = true): List<SemanticsNode> {
        if (settle) idle()
        val out = mutableListOf<SemanticsNode>()
        fun walk(node: SemanticsNode) {
            out += node
            node.children.forEach(::walk)
        }
        @OptIn(androidx.compose.ui.ExperimentalComposeUiApi::class)
        val root = root().apply { if (layOut) measureAndLayoutForTest() }
        walk(root.semanticsOwner.rootSemanticsNode)
        return out
    }

    /** Every text on screen: labels, field contents and content descriptions. */
    fun texts(settle: Boolean = true): List<String> = nodes(settle).flatMap(::labels)

    fun hasText(text: String): Boolean = texts().any { it.contains(text) }

    /** Clicks the clickable node whose text or description contains [text]. */
    fun click(text: String) {
        val node = nodes().lastOrNull { SemanticsActions.OnClick in it.config && labels(it).any { l -> l.contains(text) } }
            ?: error("nothing clickable shows \"$text\"; on screen: ${texts()}")
        node.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    /**
     * Clicks the [skip]+1st clickable that follows the first node showing [text], such as the switch
     * or the unlabelled icon button in that row.
     */
    fun clickAfter(text: String, skip: Int = 0) {
        val all = nodes()
        val from = all.indexOfFirst { labels(it).any { l -> l.contains(text) } }
        check(from >= 0) { "\"$text\" is not on screen: ${texts()}" }
        all.drop(from + 1).filter { SemanticsActions.OnClick in it.config }[skip].config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    /** Types [value] into the [index]th text field on screen. */
    fun type(value: String, index: Int = 0) {
        val fields = nodes().filter { SemanticsActions.SetText in it.config }
        check(index < fields.size) { "only ${fields.size} text fields on screen" }
        fields[index].config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        idle()
    }

    private fun labels(node: SemanticsNode): List<String> {
        val config = node.config
        return (config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()) +
            listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text) +
            (config.getOrNull(SemanticsProperties.ContentDescription) ?: emptyList())
    }

    private fun root(): RootForTest =
        find(window()) ?: error("no Compose content in ${window()}")

    private fun find(view: View): RootForTest? {
        if (view is RootForTest) return view
        if (view is ViewGroup) for (i in 0 until view.childCount) find(view.getChildAt(i))?.let { return it }
        return null
    }

    private companion object {
        fun hasCompose(view: View): Boolean =
            view is RootForTest || (view is ViewGroup && (0 until view.childCount).any { hasCompose(view.getChildAt(it)) })

        fun topmost(activity: Activity): View {
            @Suppress("UNCHECKED_CAST")
            val views = Class.forName("android.view.WindowManagerGlobal").let { c ->
                c.getDeclaredField("mViews").apply { isAccessible = true }.get(c.getMethod("getInstance").invoke(null)) as List<View>
            }
            val above = views.dropWhile { it !== activity.window.decorView }.drop(1).filter { it.isAttachedToWindow }
            return above.lastOrNull { hasCompose(it) } ?: activity.window.decorView
        }
    }
}
