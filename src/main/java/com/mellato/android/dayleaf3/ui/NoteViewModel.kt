/*
 * Keeps the screen's state in one StateFlow and moves notes between it and the database. save,
 * saveAndSetDate and the body of exportNotes all lock the view model's monitor, so saves, date
 * changes and exports run one at a time, while updateNote only edits the flow. isEdited marks
 * typing not yet saved, and save writes text only while it is set.
 */
package com.mellato.android.dayleaf3.ui

import android.app.Application
import android.net.Uri
import androidx.compose.ui.text.input.TextFieldValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import com.mellato.android.dayleaf3.util.noteDateString

import java.io.IOException
import java.time.LocalDate

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

data class NoteUiState(
    val date: LocalDate? = null,
    val previousDate: LocalDate? = null,
    val nextDate: LocalDate? = null,
    val unexported: Int = 0,
    val exporting: Int = 0,
    val isEdited: Boolean = false,
    val exportError: String? = null,
    val textFieldValue: TextFieldValue = TextFieldValue(),
)

/** The note of one day; saving and exporting run off the main thread, one at a time. */
class NoteViewModel(application: Application) : AndroidViewModel(application) {
    private val database = NoteDatabase(application)
    private val state = MutableStateFlow(NoteUiState())
    val uiState: StateFlow<NoteUiState> = state

    init {
        viewModelScope.launch(Dispatchers.IO) { saveAndSetDate(LocalDate.now()) }
    }

    fun updateNote(value: TextFieldValue) =
        state.update { it.copy(textFieldValue = value, isEdited = it.isEdited || value.text != it.textFieldValue.text) }

    @Synchronized
    fun save() {
        val current = state.value
        // While date is still null, before the first load finishes, no text is written.
        if (current.isEdited && current.date != null) database.save(current.date, current.textFieldValue.text)
        state.update { it.copy(isEdited = false, unexported = database.unexportedCount()) }
    }

    @Synchronized
    fun saveAndSetDate(date: LocalDate) {
        // Saving first stores the edit under the old date before the text field is replaced with
        // the new day's note.
        save()
        state.update {
            it.copy(date = date, previousDate = database.previousDate(date), nextDate = database.nextDate(date),
                textFieldValue = TextFieldValue(database.note(date)))
        }
    }

    fun dismissError() = state.update { it.copy(exportError = null) }

    /** Writes every unexported note, in date order, to [uri], counting them in `exporting`. */
    fun exportNotes(uri: Uri) = viewModelScope.launch(Dispatchers.IO) {
        // This is the same monitor the @Synchronized methods use, so a date change waits until the
        // export ends, and the nested save() call re-enters the lock.
        synchronized(this@NoteViewModel) {
            save()
            try {
                val stream = getApplication<Application>().contentResolver.openOutputStream(uri)
                    ?: throw IOException("no document")
                stream.bufferedWriter().use { writer ->
                    database.unexported().forEachIndexed { index, (date, text) ->
                        state.update { it.copy(exporting = index + 1) }
                        writer.write("${noteDateString(date)}\n$text\n\n")
                    }
                }
                // This is reached only after the writer is closed. On any failure the flags stay
                // 0, and the notes stay unexported for the next try.
                database.markExported()
                state.update { it.copy(exporting = 0, unexported = 0) }
            } catch (e: Exception) {
                state.update { it.copy(exporting = 0, exportError = "Export to $uri failed: ${e.message}") }
            }
        }
    }
}
