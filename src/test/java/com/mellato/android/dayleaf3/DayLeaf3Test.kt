/*
 * Drives MainActivity under Robolectric and checks the screen through its Compose semantics tree.
 * Each test seeds notes through a second helper on the same database, starts a fresh activity, and
 * waits for today's date to appear. Helpers find nodes by text, click them and type into the
 * single editable field. They poll conditions, because loads, saves and exports run on IO threads.
 */
package com.mellato.android.dayleaf3

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.lifecycle.ViewModelProvider

import com.mellato.android.dayleaf3.ui.NoteDatabase
import com.mellato.android.dayleaf3.util.noteDateString

import java.io.File
import java.time.LocalDate

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DayLeaf3Test {
    /**
     * earlier is 3 days before today and later is 2 days after. One test adds a note 12 days
     * before today, beyond earlier.
     */
    private val today = LocalDate.now()
    private val earlier = today.minusDays(3)
    private val later = today.plusDays(2)
    /**
     * This is a second helper on the same notes.db, used to seed and read notes directly.
     */
    private val database = NoteDatabase(RuntimeEnvironment.getApplication())
    private var controller = Robolectric.buildActivity(MainActivity::class.java)
    private val activity get() = controller.get()

    /**
     * setup runs the activity up to resumed. The wait covers the view model loading today's date
     * on an IO thread.
     */
    private fun start(vararg notes: Pair<LocalDate, String>) {
        // The view model factory keeps the first test's Application in a static field.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        notes.forEach { (date, text) -> database.save(date, text) }
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        showsDate(today)
    }

    private fun nodes(): List<SemanticsNode> {
        fun root(view: View): ViewRootForTest? = view as? ViewRootForTest
            ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { root(group.getChildAt(it)) } }
        fun all(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::all)
        // Running queued main-looper work lets pending recompositions land before the tree is
        // read.
        shadowOf(Looper.getMainLooper()).idle()
        return all(root(activity.window.decorView)!!.semanticsOwner.rootSemanticsNode)
    }

    private fun text(node: SemanticsNode) = node.config.getOrNull(SemanticsProperties.Text)?.joinToString()

    private fun node(text: String) = nodes().first { text(it) == text }

    private fun enabled(text: String) = SemanticsProperties.Disabled !in node(text).config

    private fun click(text: String) = node(text).config[SemanticsActions.OnClick].action!!()

    private fun field() = nodes().first { SemanticsProperties.EditableText in it.config }

    private fun note() = field().config[SemanticsProperties.EditableText].text

    /**
     * SetText goes through the field's onValueChange, that is updateNote, just as typing would.
     */
    private fun type(text: String) = field().config[SemanticsActions.SetText].action!!(AnnotatedString(text))

    private fun await(condition: () -> Boolean) {
        // Polls for about three seconds, 300 times 10 ms. The final assert fails if the condition
        // never holds.
        repeat(300) { if (condition()) return else Thread.sleep(10) }
        assertTrue(condition())
    }

    private fun showsDate(date: LocalDate) = await { nodes().any { text(it) == noteDateString(date) } }

    private fun export(uri: Uri) {
        click("⇈")
        // This is the intent the create-document launcher started. Feeding back a result with the
        // uri calls exportNotes.
        val intent = shadowOf(activity).nextStartedActivityForResult.intent
        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    @Test
    fun startShowsTodaysNote() {
        start(today to "today's note")
        assertEquals("today's note", note())
        assertFalse(SemanticsProperties.Disabled in field().config)
    }

    @Test
    fun editEnablesExportAndIsSavedOnStop() {
        start()
        assertFalse(enabled("⇈"))
        type("typed")
        assertEquals("typed", note())
        assertTrue(enabled("⇈"))
        // Stopping calls onStop and so save. The next start reads the typed text back from the
        // database.
        controller.pause().stop()
        start()
        assertEquals("typed", note())
    }

    @Test
    fun arrowsSaveAndGoToTheNearestNote() {
        start(earlier to "earlier", later to "later", earlier.minusDays(9) to "oldest")
        // ← goes to the nearest earlier note, 3 days back, not the one 12 days back.
        click("←")
        showsDate(earlier)
        type("edited")
        click("→")
        showsDate(later)
        assertEquals("later", note())
        assertFalse(enabled("→"))
        click("←")
        showsDate(earlier)
        assertEquals("edited", note())
        // A second ← tapped before the first one lands still saves the note.
        val before = Snapshot.takeSnapshot()
        val back = node("←").config[SemanticsActions.OnClick].action!!
        click("←")
        showsDate(earlier.minusDays(9))
        type("typed")
        // Inside the older snapshot the stale action still sees previousDate as the oldest note's
        // date. So it saves the typed text to that date and reloads it.
        before.enter { back() }
        before.dispose()
        await { database.note(earlier.minusDays(9)) == "typed" }
        click("→")
        showsDate(earlier)
    }

    @Test
    fun todaySavesAndGoesBack() {
        start(earlier to "earlier")
        click("←")
        showsDate(earlier)
        type("edited")
        click("↺")
        showsDate(today)
        assertEquals("edited", database.note(earlier))
    }

    @Test
    fun keysFillARow() {
        start()
        // The keys are drawn in a Row as RowScope lambdas, and node fails if any glyph is missing.
        activity.setContent { MaterialTheme { Row { dayLeaf3DownKey(); dayLeaf3LeftKey(); dayLeaf3RightKey(); dayLeaf3RightWordKey(); dayLeaf3CommitKey() } } }
        listOf("↓", "<", ">", ">>", "✓").forEach(::node)
    }

    @Test
    fun exportWritesUnexportedNotesInDateOrder() {
        start(today to "second", earlier to "first")
        val file = File.createTempFile("export", ".txt")
        export(Uri.fromFile(file))
        await { !enabled("⇈") }
        // Notes come out by date, not by insertion order, each as heading, text and a blank line.
        assertEquals("${noteDateString(earlier)}\nfirst\n\n${noteDateString(today)}\nsecond\n\n", file.readText())
    }

    @Test
    fun exportErrorShowsUntilDismissed() {
        start(today to "note")
        export(Uri.fromFile(File("/missing/export.txt")))
        await { nodes().any { text(it)?.startsWith("Export") == true } }
        // exporting is back to 0 and the note is still unexported, so export is enabled again.
        assertTrue(enabled("⇈"))
        click("×")
        await { nodes().none { text(it) == "×" } }
    }
}
