/*
 * Robolectric tests of offline transcription. A seeded recording of flite speech is transcribed
 * and retitled, and silent audio, a non-audio file and missing models each show their own error.
 * Cancelling leaves the recording unchanged, and rename, stage, share and delete are checked on a
 * talk with a linked answer. Ui.seed writes the library, the audio and the model files before
 * launch. Only WavRetriever and WavExtractor are shadowed, since nothing is recorded here.
 */
package com.mitenor.talkthrough

import android.content.Intent
import android.net.Uri
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [WavRetriever::class, WavExtractor::class])
class TranscribeTest {
    private val done = Preferences(welcomeDone = true)

    /**
     * A fixed duration of 3.0 s, whatever the real length of the seeded audio.
     */
    private fun talk(title: String, file: String) = Recording(title = title, filename = file, duration = 3.0)

    @Test
    fun aSpokenTalkComesBackAsItsTranscript() {
        val audio = Wav.say("Good morning everyone. Today I will talk about our new project.")
        Ui.seed(Library(listOf(talk("对着幻灯片讲", "talk.wav")), preferences = done), mapOf("talk.wav" to audio))
        val ui = Ui.launch()
        ui.click("对着幻灯片讲")
        ui.click("转写")
        // Allows up to 120 s before settle fails.
        ui.settle(120)
        val recording = ui.model.library.recordings.single()
        val text = recording.transcript!!.text.lowercase()
        assertTrue(text, "morning" in text && "project" in text)
        // The title becomes the transcript's first 72 characters.
        assertEquals(recording.transcript!!.text.take(72), recording.title)
        assertTrue(ui.has("重新转写") && ui.has("语速"))
    }

    @Test
    fun transcriptionErrorsAreShown() {
        // Two seconds of zero samples: readable audio that has no speech.
        val quiet = Wav.silence(2.0)
        // Text seeded under notes.wav; Wav.read rejects it, so WavExtractor reports no track.
        val notAudio = File(Wav.folder, "notes.txt").apply { writeText("not audio") }
        Ui.seed(
            Library(listOf(talk("静音", "quiet.wav"), talk("文本", "notes.wav")), preferences = done),
            mapOf("quiet.wav" to quiet, "notes.wav" to notAudio),
        )
        val ui = Ui.launch()
        // For each title: open its recording, transcribe, check the error text, dismiss it and go
        // back.
        for ((title, message) in listOf("静音" to "录音里没有识别出英文讲话。", "文本" to "文件中没有可读的音轨。")) {
            ui.click(title); ui.click("转写"); ui.settle()
            assertTrue(ui.has(message))
            ui.click("好"); ui.click("返回")
        }
        // With the seeded model files removed, the next try gives the missing-model error.
        File(Ui.app.filesDir, "models").deleteRecursively()
        ui.click("静音"); ui.click("转写"); ui.settle()
        assertTrue(ui.has("请先下载离线语音模型。"))
        // No failed attempt left a transcript.
        assertTrue(ui.model.library.recordings.all { it.transcript == null })
    }

    @Test
    fun cancelStopsATranscriptionAndLeavesTheRecording() {
        // Twelve repeats make the audio long, so 取消 can be clicked while transcription still runs.
        val audio = Wav.say("We measured the flow of water through the new pipes every morning for a year. ".repeat(12))
        Ui.seed(Library(listOf(talk("对着幻灯片讲", "long.wav")), preferences = done), mapOf("long.wav" to audio))
        val ui = Ui.launch()
        ui.click("对着幻灯片讲")
        ui.click("转写")
        ui.click("取消")
        ui.settle()
        assertNull(ui.model.error)
        // id and created are set to the same fixed values on both sides, so only the other fields
        // are compared.
        assertEquals(talk("对着幻灯片讲", "long.wav").copy(id = "", created = 0), ui.model.library.recordings.single().copy(id = "", created = 0))
    }

    @Test
    fun renameStageShareAndDeleteWithItsAnswers() {
        // The measures of an empty transcript are enough to build a stored request.
        val measures = makeTranscript(WhisperResult(emptyList(), emptyList(), 0.0)).measures
        val analysis = StoredAnalysis(
            request = CoachRequest(Scenario(), emptyList(), measures, emptyList(), ClientInfo(null, "UTC", "0.2.0")),
            reply = AnalysisReply(CoachAnalysis(Structure("clear", "结构清楚")), analysisId = "a1"),
        )
        val talk = talk("周会", "talk.wav").copy(analyses = listOf(analysis))
        // Linked to the talk's analysis through parentAnalysis, so it is listed as 回答：回答一 and
        // deleted along with the talk.
        val answer = talk("回答一", "answer.wav").copy(parentAnalysis = analysis.id)
        val other = talk("另一段", "other.wav")
        val audio = Wav.silence(1.0)
        // All three files share the same second of silence.
        Ui.seed(Library(listOf(talk, answer, other), preferences = done), listOf("talk.wav", "answer.wav", "other.wav").associateWith { audio })
        val ui = Ui.launch()
        ui.click("周会")
        assertTrue(ui.has("回答：回答一"))
        ui.click("重命名"); ui.type("名称", "第一次周会"); ui.click("保存")
        ui.click("汇报后复盘")
        val renamed = ui.model.find(talk.id)!!
        assertEquals("第一次周会", renamed.title)
        assertEquals("review", renamed.scenario.stage)
        ui.click("分享音频")
        // The share is a chooser, and its EXTRA_INTENT carries the send intent with the stream.
        val shared = shadowOf(Ui.app).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val uri = shared.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // Served by the app's file provider under its recordings path, with the same bytes as the
        // file on disk.
        assertEquals("content://com.mitenor.talkthrough.files/recordings/talk.wav", uri.toString())
        assertArrayEquals(audio.readBytes(), Ui.app.contentResolver.openInputStream(uri)!!.use { it.readBytes() })
        // The first click hits the page's delete button, the second the dialog's.
        ui.click("删除"); ui.click("删除")
        assertEquals(listOf("另一段"), ui.model.library.recordings.map { it.title })
        // The answer's audio is removed along with the talk's; only other.wav remains.
        assertEquals(listOf("other.wav"), File(Ui.app.filesDir, "recordings").list()!!.toList())
        assertEquals(Page.Home, ui.model.page)
        assertFalse(ui.has("周会"))
    }
}
