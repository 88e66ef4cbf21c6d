/*
 * Finds the Compose roots of the activity window and of the newest dialog still showing, lays them
 * out and flattens their unmerged semantics trees into one node list. texts, waitFor, click and
 * type all start from that list. Each read first advances the main looper by 20 ms so that pending
 * recompositions are applied before the nodes are read.
 */
package com.jalbebex.jobpilot

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/**
 * Reads and drives an activity's Compose screen, and its open dialog, through the semantics tree.
 */
@OptIn(ExperimentalComposeUiApi::class)
class Screen(private val activity: Activity) {
    /**
     * Depth-first search that returns the first ViewRootForTest it meets.
     */
    private fun root(view: View?): ViewRootForTest? = view as? ViewRootForTest
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { root(group.getChildAt(it)) } }

    private fun all(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap { all(it) }

    private fun nodes(): List<SemanticsNode> {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        // A dialog has its own window; without this step the dialog's field and buttons could not
        // be found.
        val dialog = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView
        return listOfNotNull(root(activity.window.decorView), root(dialog)).flatMap {
            it.measureAndLayoutForTest()
            all(it.semanticsOwner.unmergedRootSemanticsNode)
        }
    }

    /**
     * Editable text is included so that a text field's current value can be waited for.
     */
    private fun SemanticsNode.texts() =
        (config.getOrNull(SemanticsProperties.Text).orEmpty() + listOfNotNull(config.getOrNull(SemanticsProperties.EditableText))).map { it.text }

    fun texts() = nodes().flatMap { it.texts() }

    /** Lets the looper and the HTTP threads run until some text holds the given one. */
    fun waitFor(text: String): Screen {
        repeat(200) {
            if (texts().any { text in it }) return this
            Thread.sleep(20)
        }
        throw AssertionError("No se vio \"$text\" en ${texts()}")
    }

    fun click(text: String): Screen {
        // Unlike waitFor's substring test, a node must carry exactly this text. The search then
        // climbs to the nearest ancestor that has a click action, since Line texts sit inside
        // clickable rows; it throws if nothing matches.
        var node: SemanticsNode? = nodes().first { text in it.texts() }
        while (node != null && node.config.getOrNull(SemanticsActions.OnClick) == null) node = node.parent
        node!!.config[SemanticsActions.OnClick].action!!()
        return this
    }

    fun type(text: String): Screen {
        // Takes the first node that accepts SetText, which on this screen is the dialog's only
        // field.
        nodes().first { it.config.getOrNull(SemanticsActions.SetText) != null }.config[SemanticsActions.SetText].action!!(AnnotatedString(text))
        return this
    }
}

/** Shares the text with ShareActivity as Android's share sheet does, and gives the toast it shows. */
fun share(text: String): String? {
    Robolectric.buildActivity(ShareActivity::class.java, Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)).setup()
    // Polls up to 200 times, about 20 ms apart, and gives null if no toast appears.
    repeat(200) {
        ShadowLooper.idleMainLooper()
        ShadowToast.getTextOfLatestToast()?.let { return it }
        Thread.sleep(20)
    }
    return null
}
