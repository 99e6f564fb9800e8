@file:OptIn(ExperimentalLayoutApi::class, ExperimentalMaterial3Api::class)

package com.mitenor.talkthrough

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

private val p = `ComposableSingletons$PracticeScreensKt`

/** The Saved page: saved sentences, to hear again or to unsave. */
@Composable
internal fun ColumnScope.SavedScreen(model: AppState) {
    Text("收藏的句子", style = MaterialTheme.typography.titleLarge)
    if (model.library.saved.isEmpty()) p.`lambda$1595234300`(this)
    model.library.saved.forEach { saved ->
        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(12.dp)) {
                Text(saved.rewrite)
                Note(saved.original)
                Note(saved.why)
                Row {
                    TextButton(onClick = { model.listen(saved.rewrite) }, content = p.`lambda$_287068878`)
                    TextButton(onClick = { model.unsave(saved) }, content = p.`lambda$_876636837`)
                }
            }
        }
    }
}
