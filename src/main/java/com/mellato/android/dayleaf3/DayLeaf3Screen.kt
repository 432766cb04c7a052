/*
 * Renders a one-day note editor. It has a top bar with the date and export and date-change
 * buttons, optional rows for export progress and export errors, and a text field that fills the
 * rest of the screen. Each part reads one snapshot of the view model's uiState. Date changes call
 * saveAndSetDate in a coroutine on the IO dispatcher. Export starts by launching the
 * activity-result launcher with a generated file name. While exporting is above zero, the export,
 * date and text controls are all disabled. The key lambdas at the end are single-line text labels
 * for use inside a RowScope.
 */
package com.mellato.android.dayleaf3

import androidx.activity.result.ActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.mellato.android.dayleaf3.ui.NoteViewModel
import com.mellato.android.dayleaf3.util.exportFileName
import com.mellato.android.dayleaf3.util.noteDateString

import java.time.LocalDate
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@Composable
fun DayLeaf3Screen(viewModel: NoteViewModel, exportNotesActivityLauncher: ActivityResultLauncher<String>) {
    // collectAsState turns the view model's flow into Compose state, so each new uiState value
    // recomposes this screen and every read below uses that value.
    val state by viewModel.uiState.collectAsState()
    // Coroutines started from this scope are cancelled when DayLeaf3Screen leaves the composition.
    val scope = rememberCoroutineScope()
    val buttonShape = RoundedCornerShape(4.dp)
    // A null date shows the "↻" placeholder instead of a formatted date; the same null also makes
    // the text field read-only below.
    val dateString = if (state.date == null) "↻" else noteDateString(state.date!!)

    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
// buttons
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(MaterialTheme.colorScheme.primaryContainer),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
// date label
            Text(
                modifier = Modifier
                    .weight(1f)
                    .padding(4.dp),
                text = dateString,
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.titleSmall,
                overflow = TextOverflow.StartEllipsis,
                maxLines = 1,
            )
// export button
            val exportEnabled = (state.unexported > 0 || state.isEdited) && state.exporting == 0
            // The file name comes from the current time in milliseconds, and the export result
            // goes to whatever callback was registered with this launcher.
            OutlinedButton(
                onClick = { exportNotesActivityLauncher.launch(exportFileName(System.currentTimeMillis())) },
                enabled = exportEnabled,
                shape = buttonShape,
            ) {
                Text("⇈")
            }
// previous date button
            val previousDateEnabled = state.previousDate != null && state.exporting == 0
            // The onClick copies previousDate into a local first, because a delegated property
            // cannot be smart-cast. The null check then covers the exact value passed to the
            // coroutine.
            OutlinedButton(
                onClick = {
                    val previousDate = state.previousDate
                    if (previousDate != null) scope.launch(Dispatchers.IO) {
                        // This runs on Dispatchers.IO, off the main thread, so saveAndSetDate is
                        // called from a background thread.
                        viewModel.saveAndSetDate(previousDate)
                    }
                },
                enabled = previousDateEnabled,
                shape = buttonShape,
            ) {
                Text("←")
            }
// next date button
            val nextDateEnabled = state.nextDate != null && state.exporting == 0
            // This button mirrors the previous-date button: it is enabled only when nextDate is
            // non-null and no export is running.
            OutlinedButton(
                onClick = {
                    val nextDate = state.nextDate
                    if (nextDate != null) scope.launch(Dispatchers.IO) {
                        viewModel.saveAndSetDate(nextDate)
                    }
                },
                enabled = nextDateEnabled,
                shape = buttonShape,
            ) {
                Text("→")
            }
// today button
            val todayEnabled = state.exporting == 0
            // This button is enabled whenever no export is running, even if the screen already
            // shows today. LocalDate.now() uses the device's default time zone and is read when
            // the coroutine runs, not when the button is drawn.
            OutlinedButton(
                onClick = {
                    scope.launch(Dispatchers.IO) {
                        viewModel.saveAndSetDate(LocalDate.now())
                    }
                },
                enabled = todayEnabled,
                shape = buttonShape,
            ) {
                Text("↺")
            }
        }
// export progress display
        if (state.exporting > 0) {
            // This row exists only while exporting is above zero, which is also when every button
            // in the top bar is disabled.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(MaterialTheme.colorScheme.primaryContainer),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Locale.ENGLISH keeps the digits in ASCII whatever the device locale is; for
                // example, exporting 3 and unexported 10 give "↻ 3/10".
                Text(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(4.dp),
                    text = String.format(Locale.ENGLISH, "↻ %d/%d", state.exporting, state.unexported),
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.titleSmall,
                    textAlign = TextAlign.Center,
                    maxLines = 1,
                )
            }
        }
// error display
        if (state.exportError != null) {
            // The row appears only while exportError is non-null, and the !! on the message text
            // relies on this check.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(MaterialTheme.colorScheme.errorContainer),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
// error message
                Text(
                    modifier = Modifier
                        .weight(1f)
                        .padding(4.dp),
                    text = state.exportError!!,
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.titleSmall,
                )
// close button
                // This row exists only while exportError is non-null. The button asks the view
                // model to dismiss the error.
                OutlinedButton(
                    onClick = { viewModel.dismissError() },
                    shape = buttonShape,
                ) {
                    Text("×")
                }
            }
        }
// text field
        val editable = state.date != null && state.exporting == 0
        val cursorColor = SolidColor(MaterialTheme.colorScheme.onSurface)
        // The field is fully controlled. Each edit goes to updateNote, and the field then shows
        // only the textFieldValue, including its selection, that comes back through uiState.
        BasicTextField(
            value = state.textFieldValue,
            onValueChange = { viewModel.updateNote(it) },
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight()
                .padding(horizontal = 12.dp, vertical = 4.dp)
                .background(MaterialTheme.colorScheme.surface),
            enabled = editable,
            textStyle = TextStyle(MaterialTheme.colorScheme.onSurface),
            cursorBrush = cursorColor,
        )
    }
}


/**
 * These labels are drawn in the primary color at titleSmall size; only the commit key uses the
 * error color.
 */
internal val dayLeaf3DownKey: @Composable RowScope.() -> Unit = { Text("↓", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.titleSmall) }
internal val dayLeaf3LeftKey: @Composable RowScope.() -> Unit = { Text("<", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.titleSmall) }
internal val dayLeaf3RightKey: @Composable RowScope.() -> Unit = { Text(">", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.titleSmall) }
internal val dayLeaf3RightWordKey: @Composable RowScope.() -> Unit = { Text(">>", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.titleSmall) }
internal val dayLeaf3CommitKey: @Composable RowScope.() -> Unit = { Text("✓", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.titleSmall) }
