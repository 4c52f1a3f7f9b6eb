/*
 * Prints the first screen's text as an indented outline. print walks the semantics tree from each
 * root and writes a node's descriptions, texts and non-empty editable text on one line. Both the
 * stub and the scenario sit in use blocks, so they close when printing ends or fails.
 */
package sh.hnet.comfychair

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import sh.hnet.comfychair.testing.StubServer

/**
 * The README's start command, not a test (surefire runs it only when named:
 * `mvn -B -q test -Dtest=StartCommand`): starts the ComfyUI stand-in on a loopback port, launches
 * MainActivity under Robolectric and prints the text of the first screen's semantics tree. It
 * connects nothing; the stand-in's address is printed for the server form.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h800dp")
class StartCommand {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun start() {
        StubServer().start().use { stub ->
            println("ComfyUI stand-in: ${stub.baseUrl}")
            ActivityScenario.launch(MainActivity::class.java).use {
                rule.waitForIdle()
                println("First screen:")
                // atLeastOneRootRequired makes the call fail, rather than print nothing, when no
                // root exists.
                rule.onAllNodes(isRoot()).fetchSemanticsNodes(atLeastOneRootRequired = true).forEach { print(it, "  ") }
            }
        }
    }

    private fun print(node: SemanticsNode, indent: String) {
        val config = node.config
        val texts = listOfNotNull(
            config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(),
            config.getOrNull(SemanticsProperties.Text)?.joinToString(),
            config.getOrNull(SemanticsProperties.EditableText)?.text?.takeIf { it.isNotEmpty() }?.let { "[$it]" },
        )
        if (texts.isNotEmpty()) println(indent + texts.joinToString(" "))
        // A node without text adds no indent, so its children print at its own depth instead of
        // one step in.
        node.children.forEach { print(it, if (texts.isEmpty()) indent else "$indent  ") }
    }
}
