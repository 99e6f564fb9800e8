/*
 * Supplies fixed Chinese button and dialog captions as composables, each emitting a single Text
 * with a hard-coded string and no parameters. Most take a RowScope receiver, so they can only be
 * called inside a row-scoped content lambda such as a Row body.
 */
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
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp

/**
 * The RowScope receiver is never used in the body; it only limits where the label can be called.
 */
@Composable fun RowScope.renameLabel() { Text("重命名") }
@Composable fun RowScope.shareAudioLabel() { Text("分享音频") }
@Composable fun RowScope.exportTranscriptLabel() { Text("导出文字稿") }
@Composable fun RowScope.deleteLabel() { Text("删除") }
@Composable fun RowScope.retranscribeLabel() { Text("重新转写") }
/**
 * Without a receiver, this label can be placed in any composable context.
 */
@Composable fun rehearseLabel() { Text("彩排") }
@Composable fun reviewAfterReportLabel() { Text("汇报后复盘") }
@Composable fun RowScope.enterInviteCodeLabel() { Text("输入邀请码") }
@Composable fun RowScope.saveLabel() { Text("保存") }
@Composable fun RowScope.cancelLabel() { Text("取消") }
@Composable fun renameRecordingLabel() { Text("重命名录音") }
/**
 * Shows the same text as deleteLabel, but editing either one leaves the other unchanged.
 */
@Composable fun RowScope.deleteConfirmLabel() { Text("删除") }
@Composable fun RowScope.cancelDialogLabel() { Text("取消") }
@Composable fun deleteRecordingConfirmText() { Text("删除这段录音和分析？") }
@Composable fun RowScope.listenTopicLabel() { Text("听题") }
@Composable fun RowScope.recordAnswerLabel() { Text("录音回答") }
@Composable fun RowScope.listenOnceLabel() { Text("听一遍") }
@Composable fun RowScope.listenOriginalLabel() { Text("听原声") }
/**
 * Duplicates listenOnceLabel's text as a separate function.
 */
@Composable fun RowScope.listenOnceSecondLabel() { Text("听一遍") }
@Composable fun RowScope.repeatSentenceLabel() { Text("重说这一句") }
@Composable fun RowScope.addCommonWordLabel() { Text("加入常用词") }
@Composable fun RowScope.listenFullTextLabel() { Text("听一遍全文") }
@Composable fun RowScope.followSentenceLabel() { Text("逐句跟读") }
@Composable fun RowScope.practiceMissedSentencesLabel() { Text("只练没说好的句子") }

/** Pace, pauses, fillers, repeats, speaking time and long pauses, in one line. */
internal fun measuresText(m: Measures) = listOf(
    "语速 ${m.wordsPerMinute?.let { "%.0f".format(it) } ?: "—"} 词/分钟",
    "停顿 ${m.pauseCount} 次",
    "填充词 ${m.hesitation} 个",
    "重复 ${m.repetitions} 次",
    "讲话 ${m.speechSeconds?.let(::clock) ?: "—"}",
    "长停顿 ${m.othersSpeakingCount ?: 0} 次",
).joinToString(" · ")

/** The Result page: one recording, its transcript and measures, and what can be done with it. */
@Composable
internal fun ColumnScope.ResultScreen(model: AppState, id: String) {
    val recording = model.find(id) ?: return
    var renaming by remember { mutableStateOf(false) }
    var deleting by remember { mutableStateOf(false) }
    Text(recording.title, style = MaterialTheme.typography.titleLarge)
    Note("${clock(recording.duration)} · ${recording.scenario.question ?: templateName(recording.scenario.template)}")
    if (recording.scenario.stage != null) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            FilterChip(recording.scenario.stage == "rehearsal", { model.stage(recording, "rehearsal") }, { rehearseLabel() })
            FilterChip(recording.scenario.stage == "review", { model.stage(recording, "review") }, { reviewAfterReportLabel() })
        }
    }
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Button(onClick = { model.play(recording) }) { Text(if (model.playing) "重新播放" else "播放") }
        OutlinedButton(onClick = { model.transcribe(recording) }) {
            if (recording.transcript == null) Text("转写") else retranscribeLabel()
        }
        if (recording.transcript != null) Button(onClick = { model.analyze(recording) }) { Text("分析") }
    }
    FlowRow {
        TextButton(onClick = { renaming = true }) { renameLabel() }
        TextButton(onClick = { model.export(recording, true) }) { shareAudioLabel() }
        TextButton(onClick = { model.export(recording, false) }) { exportTranscriptLabel() }
        TextButton(onClick = { deleting = true }) { deleteLabel() }
    }
    recording.transcript?.let { transcript ->
        Note(measuresText(transcript.measures))
        transcript.segments.forEach { segment ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                val unsure = segment.unsureWords.map(String::lowercase).toSet()
                Text(
                    buildAnnotatedString {
                        segment.text.split(" ").forEachIndexed { index, word ->
                            if (index > 0) append(" ")
                            if (word.trim('.', ',', '?', '!').lowercase() in unsure) {
                                withStyle(SpanStyle(textDecoration = TextDecoration.Underline, color = MaterialTheme.colorScheme.error)) { append(word) }
                            } else {
                                append(word)
                            }
                        }
                    },
                    Modifier.weight(1f),
                )
                TextButton(onClick = { model.play(recording, segment.start, segment.end) }) { listenOriginalLabel() }
            }
        }
    }
    recording.analyses.forEach { stored ->
        Card(onClick = { model.push(Page.Analysis(recording.id, stored.id)) }, modifier = Modifier.fillMaxWidth()) {
            Column(Modifier.padding(12.dp)) {
                Text(stored.reply.analysis.title ?: "分析", style = MaterialTheme.typography.titleMedium)
                Text(stored.reply.analysis.structure.verdict, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
    val analyses = recording.analyses.map { it.id }.toSet()
    model.library.recordings.filter { it.parentAnalysis in analyses }.forEach { answer ->
        Card(onClick = { model.push(Page.Result(answer.id)) }, modifier = Modifier.fillMaxWidth()) {
            Column(Modifier.padding(12.dp)) {
                Text("回答：${answer.title}", style = MaterialTheme.typography.titleMedium)
                answer.transcript?.let { Text(it.text, style = MaterialTheme.typography.bodySmall) }
            }
        }
    }
    if (renaming) {
        var name by remember { mutableStateOf(recording.title) }
        AlertDialog(
            onDismissRequest = { renaming = false },
            title = { renameRecordingLabel() },
            text = { OutlinedTextField(name, { name = it }, label = { Text("名称") }) },
            confirmButton = { TextButton(onClick = { renaming = false; model.rename(recording, name) }) { saveLabel() } },
            dismissButton = { TextButton(onClick = { renaming = false }) { cancelLabel() } },
        )
    }
    if (deleting) {
        AlertDialog(
            onDismissRequest = { deleting = false },
            text = { deleteRecordingConfirmText() },
            confirmButton = { TextButton(onClick = { deleting = false; model.delete(recording) }) { deleteConfirmLabel() } },
            dismissButton = { TextButton(onClick = { deleting = false }) { cancelDialogLabel() } },
        )
    }
}

/** A line check: coverage, its message, and what was missed, changed or added. */
@Composable
internal fun ColumnScope.LineCheckView(check: LineCheck) {
    Text("覆盖 ${check.coverage}%" + (check.message?.let { " · $it" } ?: ""), style = MaterialTheme.typography.bodyMedium)
    if (check.missed.isNotEmpty()) Note("漏说：${check.missed.joinToString(" ")}")
    if (check.replacements.isNotEmpty()) Note("说成：${check.replacements.joinToString("；")}")
    if (check.extra.isNotEmpty()) Note("多说：${check.extra.joinToString(" ")}")
}

/** The Analysis page: the coach's reply, with what can be done with each part of it. */
@Composable
internal fun ColumnScope.AnalysisScreen(model: AppState, page: Page.Analysis) {
    val recording = model.find(page.recording) ?: return
    val stored = model.analysis(page.recording, page.id) ?: return
    val analysis = stored.reply.analysis
    Text(analysis.title ?: recording.title, style = MaterialTheme.typography.titleLarge)
    Text("结构：${analysis.structure.verdict}", style = MaterialTheme.typography.titleMedium)
    Text(analysis.structure.explanationZh)
    analysis.structure.exampleEn?.let { Note(it) }
    analysis.deliveryNoteZh?.let { Text(it) }
    analysis.cardReview?.let { review ->
        Text("问答点评", style = MaterialTheme.typography.titleMedium)
        review.explanationZh?.let { Text(it) }
        review.rewriteEn?.let { Note(it) }
        review.rescueEn?.let { Note(it) }
    }
    if (model.quota != null) QuotaNote(model)
    analysis.rewrites.forEach { rewrite ->
        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(12.dp)) {
                Text(rewrite.original, style = MaterialTheme.typography.bodySmall)
                Text("→ ${rewrite.rewrite}")
                Note("${rewrite.category} · ${rewrite.whyZh}")
                FlowRow {
                    TextButton(onClick = { model.save(rewrite) }) { Text("收藏") }
                    TextButton(onClick = { model.redo(page, rewrite) }) { repeatSentenceLabel() }
                    TextButton(onClick = { model.listen(rewrite.rewrite) }) { listenOnceLabel() }
                }
                stored.redos[rewrite.segmentId]?.let { LineCheckView(it) }
            }
        }
    }
    analysis.questions.forEachIndexed { index, question ->
        Text(question, style = MaterialTheme.typography.bodyLarge)
        Row {
            TextButton(onClick = { model.listen(question, asker = true) }) { listenTopicLabel() }
            TextButton(onClick = { model.answer(question, parent = stored, index = index) }) { recordAnswerLabel() }
        }
    }
    val known = model.ownTerms().map { it.trim().lowercase() }.toSet()
    analysis.suggestedTerms.forEach { term ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(term, Modifier.weight(1f))
            if (term.lowercase() !in known) {
                TextButton(onClick = {
                    model.updatePrefs { it.copy(vocabulary = listOf(it.vocabulary.trim(), term).filter(String::isNotEmpty).joinToString(", ")) }
                }) { addCommonWordLabel() }
            }
        }
    }
    if (stored.script == null) {
        Button(onClick = { model.makeScript(recording, stored) }) { Text("生成练习稿") }
    } else {
        Button(onClick = { model.push(Page.Practice(recording.id, stored.id)) }) { Text("打开练习稿") }
    }
}

/** The Practice page: the script at a level, whole runs and their results, and the ways to line practice. */
@Composable
internal fun ColumnScope.PracticeScreen(model: AppState, page: Page.Practice) {
    val stored = model.analysis(page.recording, page.id) ?: return
    val script = stored.script ?: return
    var level by rememberSaveable { mutableStateOf(0) }
    `ComposableSingletons$PracticeScreensKt`.practiceScriptTitle()
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        listOf("全文", "挖空关键短语", "不看稿").forEachIndexed { index, label ->
            FilterChip(level == index, { level = index }, { Text(label) })
        }
    }
    if (level < 2) script.sentences.forEach { Text(if (level == 0) it.text else it.masked()) }
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedButton(onClick = { model.listen(script.sentences.joinToString(" ") { it.text }) }) { listenFullTextLabel() }
        Button(onClick = { model.whole(page, level) }) { Text("整段重练") }
        OutlinedButton(onClick = { model.push(Page.Lines("逐句跟读", script.sentences.map { it.text }, "script-${stored.id}")) }) {
            followSentenceLabel()
        }
        val missed = stored.runs.firstOrNull()?.sentences.orEmpty().filter { it.coverage < 100 }.map { it.text }
        if (missed.isNotEmpty()) {
            OutlinedButton(onClick = { model.push(Page.Lines("没说好的句子", missed, "missed-${stored.id}")) }) {
                practiceMissedSentencesLabel()
            }
        }
    }
    stored.runs.forEach { run ->
        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(12.dp)) {
                Text("得分 ${run.score} · 覆盖 ${run.coverage}% · 关键短语 ${run.found}/${run.total}")
                if (run.missed.isNotEmpty()) Note("漏掉的关键短语：${run.missed.joinToString("，")}")
                run.sentences.forEach { sentence ->
                    Note("${sentence.coverage}% ${sentence.text}" + sentence.missedPhrases.joinToString("") { "（漏：$it）" })
                }
            }
        }
    }
}
