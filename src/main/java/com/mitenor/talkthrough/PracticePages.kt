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
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

private val p = `ComposableSingletons$PracticeScreensKt`

/** The Saved page: saved sentences, to hear again or to unsave. */
@Composable
internal fun ColumnScope.SavedScreen(model: AppState) {
    Text("收藏的句子", style = MaterialTheme.typography.titleLarge)
    if (model.library.saved.isEmpty()) p.savedEmptyNote(this)
    model.library.saved.forEach { saved ->
        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(12.dp)) {
                Text(saved.rewrite)
                Note(saved.original)
                Note(saved.why)
                Row {
                    TextButton(onClick = { model.listen(saved.rewrite) }, content = p.listenSavedLabel)
                    TextButton(onClick = { model.unsave(saved) }, content = p.unsaveLabel)
                }
            }
        }
    }
}

/** The Lines page: one line at a time, to hear, to follow and to check. */
@Composable
internal fun ColumnScope.LinesScreen(model: AppState, page: Page.Lines) {
    var index by rememberSaveable(page) { mutableIntStateOf(0) }
    if (page.lines.isEmpty()) return
    val line = page.lines[index]
    val key = "${page.key}:$index"
    Text(page.title, style = MaterialTheme.typography.titleLarge)
    Note("${index + 1} / ${page.lines.size}")
    Text(line, style = MaterialTheme.typography.bodyLarge)
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedButton(onClick = { model.listen(line) }, content = p.listenLineLabel)
        Button(onClick = { model.line(key, line) }, content = p.followLineLabel)
        if (model.hasAttempt(key)) OutlinedButton(onClick = { model.playAttempt(key) }, content = p.playLineAttemptLabel)
    }
    model.chosenLine[key]?.let { LineCheckView(it) }
    Row {
        TextButton(onClick = { index-- }, enabled = index > 0, content = p.previousLineLabel)
        TextButton(onClick = { index++ }, enabled = index < page.lines.lastIndex, content = p.nextLineLabel)
    }
}

/** The Scripts page: the user's own scripts, to add, edit, open as lines or delete. */
@Composable
internal fun ColumnScope.ScriptsScreen(model: AppState) {
    var editing by remember { mutableStateOf<LineScript?>(null) }
    var deleting by remember { mutableStateOf<LineScript?>(null) }
    Text("我的讲稿", style = MaterialTheme.typography.titleLarge)
    Button(onClick = { editing = LineScript("", "", "") }) { Text("新讲稿") }
    model.library.lineScripts.forEach { script ->
        Card(
            onClick = { model.push(Page.Lines(script.title, practiceLines(script.text), "lines-${script.id}", script.id)) },
            modifier = Modifier.fillMaxWidth(),
        ) {
            Column(Modifier.padding(12.dp)) {
                Text(script.title, style = MaterialTheme.typography.titleMedium)
                Text(script.text.take(80), style = MaterialTheme.typography.bodySmall)
            }
        }
        Row {
            TextButton(onClick = { editing = script }) { Text("编辑") }
            TextButton(onClick = { deleting = script }, content = p.deleteScriptLabel)
        }
    }
    editing?.let { script ->
        var title by remember(script) { mutableStateOf(script.title) }
        var text by remember(script) { mutableStateOf(script.text) }
        AlertDialog(
            onDismissRequest = { editing = null },
            title = { Text(if (script.id.isEmpty()) "新讲稿" else "编辑讲稿") },
            text = {
                Column {
                    OutlinedTextField(title, { title = it }, label = p.scriptTitleLabel, singleLine = true)
                    OutlinedTextField(text, { text = it }, label = p.scriptTextLabel, minLines = 4)
                }
            },
            confirmButton = {
                TextButton(onClick = { editing = null; model.saveScript(script.id.ifEmpty { null }, title, text) }, content = p.saveScriptLabel)
            },
            dismissButton = { TextButton(onClick = { editing = null }, content = p.cancelEditLabel) },
        )
    }
    deleting?.let { script ->
        AlertDialog(
            onDismissRequest = { deleting = null },
            title = p.deleteScriptTitle,
            text = { Text(script.title) },
            confirmButton = { TextButton(onClick = { deleting = null; model.deleteScript(script.id) }, content = p.confirmDeleteLabel) },
            dismissButton = { TextButton(onClick = { deleting = null }, content = p.cancelDeleteLabel) },
        )
    }
}

/** The Drills page: the drill groups, those for the user's next event first. */
@Composable
internal fun ColumnScope.DrillsScreen(model: AppState) {
    Text("句型练习", style = MaterialTheme.typography.titleLarge)
    model.drills.sortedByDescending { model.prefs.nextEvent in it.events }.forEach { group ->
        Card(onClick = { model.push(Page.DrillSeries(group.id)) }, modifier = Modifier.fillMaxWidth()) {
            Column(Modifier.padding(12.dp)) {
                Text(group.title, style = MaterialTheme.typography.titleMedium)
                Text(group.note, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

/** A drill series: one Chinese prompt at a time, said in English and checked. */
@Composable
internal fun ColumnScope.DrillSeriesScreen(model: AppState, id: String) {
    val group = model.drills.find { it.id == id } ?: return
    var index by rememberSaveable(id) { mutableIntStateOf(0) }
    val drill = group.items.getOrNull(index) ?: return
    val key = "drill-${group.id}:${drill.id}"
    Text(group.title, style = MaterialTheme.typography.titleLarge)
    Note("${index + 1} / ${group.items.size}")
    Text(drill.prompt, style = MaterialTheme.typography.bodyLarge)
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Button(onClick = { model.line(key, drill.reference, drill, group.scored) }) { Text("看中文说英文") }
        OutlinedButton(onClick = { model.listen(drill.reference) }, content = p.listenDrillLabel)
        if (model.hasAttempt(key)) OutlinedButton(onClick = { model.playAttempt(key) }, content = p.playDrillAttemptLabel)
    }
    model.chosenLine[key]?.let {
        LineCheckView(it)
        Note(drill.reference)
    }
    Row {
        TextButton(onClick = { index-- }, enabled = index > 0, content = p.previousLineLabel)
        TextButton(onClick = { index++ }, enabled = index < group.items.lastIndex, content = p.nextLineLabel)
    }
}

/** The Cards page: question cards to hear and to answer. */
@Composable
internal fun ColumnScope.CardsScreen(model: AppState) {
    Text("问答卡片", style = MaterialTheme.typography.titleLarge)
    model.cards.forEach { card ->
        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(12.dp)) {
                Text(card.scene, style = MaterialTheme.typography.bodySmall)
                Text(card.question)
                Row {
                    TextButton(onClick = { model.listen(card.question, asker = true) }, content = p.listenQuestionLabel)
                    TextButton(onClick = { model.answer(card.question, card = card) }) { recordAnswerLabel() }
                }
            }
        }
    }
}

/** The Vocabulary page: the user's own terms and the presets, all handed to speech recognition. */
@Composable
internal fun ColumnScope.VocabularyScreen(model: AppState) {
    p.vocabularyTitle()
    var own by remember { mutableStateOf(model.prefs.vocabulary) }
    OutlinedTextField(own, { own = it }, label = { Text("自己的词，用逗号或换行分开") }, minLines = 3)
    Button(onClick = { model.updatePrefs { it.copy(vocabulary = own) } }) { Text("保存常用词") }
    model.vocabularies.forEach { preset ->
        val on = preset.id in model.prefs.enabledPresets
        FilterChip(
            on,
            { model.updatePrefs { it.copy(enabledPresets = if (on) it.enabledPresets - preset.id else it.enabledPresets + preset.id) } },
            { Text("${preset.titleZh} · ${preset.titleEn}") },
        )
        Note(preset.terms.joinToString(", "))
    }
}
