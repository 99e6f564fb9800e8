/*
 * Supplies fixed Chinese button and dialog captions as composables, each emitting a single Text
 * with a hard-coded string and no parameters. Most take a RowScope receiver, so they can only be
 * called inside a row-scoped content lambda such as a Row body.
 */
package com.mitenor.talkthrough

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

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
