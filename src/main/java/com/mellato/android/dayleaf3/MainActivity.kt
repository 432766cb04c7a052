/*
 * Hosts the only screen. It gets the NoteViewModel, wires a create-document launcher whose chosen
 * URI goes to exportNotes, and sets the Compose content, while onStop saves any pending edit.
 */
package com.mellato.android.dayleaf3

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.MaterialTheme
import androidx.lifecycle.ViewModelProvider

import com.mellato.android.dayleaf3.ui.NoteViewModel

class MainActivity : ComponentActivity() {
    private lateinit var viewModel: NoteViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProvider(this)[NoteViewModel::class.java]
        // Registration happens in onCreate, as the Activity Result API requires. A null uri means
        // the document picker was cancelled, so nothing is exported.
        val exportNotesActivityLauncher = registerForActivityResult(ActivityResultContracts.CreateDocument("text/plain")) { uri ->
            if (uri != null) viewModel.exportNotes(uri)
        }
        setContent { MaterialTheme { DayLeaf3Screen(viewModel, exportNotesActivityLauncher) } }
    }

    /** Saves the edit when the app is left. */
    override fun onStop() {
        super.onStop()
        viewModel.save()
    }
}
