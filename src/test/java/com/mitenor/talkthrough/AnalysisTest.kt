package com.mitenor.talkthrough

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** A transcript of [text] as the engine would give it, a word each 0.4 s; [unsure] words come with a low probability. */
fun spoken(text: String, unsure: Set<String> = emptySet()): Transcript {
    val tokens = text.split(" ").mapIndexed { i, word -> Word(" $word", i * 0.4, i * 0.4 + 0.3, if (word in unsure) 0.2 else 0.9) }
    return makeTranscript(WhisperResult(listOf(WhisperRow(text, 0.0, tokens.last().end, tokens)), listOf(listOf(0.0, tokens.last().end)), tokens.last().end + 1))
}

/** A recording of [text], transcribed, for a test to store. */
fun transcribed(title: String, text: String, unsure: Set<String> = emptySet()) =
    Recording(title = title, filename = "$title.wav", duration = 9.0, transcript = spoken(text, unsure))

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [Microphone::class, WavRetriever::class, WavExtractor::class])
class AnalysisTest {
    private val talk = transcribed("周会", "Um we we grew revenue by twenty percent. Our Kubernetes migration finished early.", setOf("Kubernetes"))

    private fun open(consent: Boolean = false): Ui {
        Ui.seed(Library(listOf(talk), preferences = Preferences(welcomeDone = true, consent = consent)), mapOf(talk.filename to Wav.silence(1.0)))
        return Ui.launch().also { it.click("周会") }
    }

    @Test
    fun anAnalysisIsAskedAfterConsentAndItsPartsCanBeKept() {
        LocalLibrary(Ui.app).saveBetaAccess("stored-like-redeemInviteSave")
        val ui = open()
        ui.click("分析")
        assertTrue(ui.has("发送到服务器分析"))
        ui.click("取消")
        assertTrue(ui.model.find(talk.id)!!.analyses.isEmpty())
        assertFalse(ui.model.prefs.consent)

        ui.click("分析"); ui.click("同意并继续"); ui.settle()
        val stored = ui.model.find(talk.id)!!.analyses.single()
        assertEquals(Page.Analysis(talk.id, stored.id), ui.model.page)
        assertEquals(talk.transcript!!.segments, stored.request.segments)
        assertTrue(ui.has("→ We grew revenue by twenty percent."))
        assertTrue(ui.has("Could you tell us more about the kubernetes?"))
        ui.click("收藏"); ui.click("收藏")
        assertEquals(listOf("We grew revenue by twenty percent."), ui.model.library.saved.map { it.rewrite })
        ui.click("加入常用词")
        assertEquals("Kubernetes", ui.model.prefs.vocabulary)
        assertFalse(ui.has("加入常用词"))

        ui.click("返回"); ui.click("返回"); ui.click("收藏的句子"); ui.click("取消收藏")
        assertTrue(ui.model.library.saved.isEmpty())
        assertTrue(ui.has("可以从分析页收藏有用的英文改写。"))
    }

    @Test
    fun anAnswerToAQuestionIsRecordedTranscribedAndAnalysed() {
        LocalLibrary(Ui.app).saveBetaAccess("stored-like-redeemInviteSave")
        val ui = open(consent = true)
        ui.click("分析"); ui.settle()
        val parent = ui.model.find(talk.id)!!.analyses.single()
        ui.click("录音回答") // the last question
        assertTrue(ui.has("不看稿回答"))
        ui.record(Wav.say("The migration finished two weeks early because the team automated the tests."))
        val answer = ui.model.library.recordings.first()
        assertEquals(parent.id, answer.parentAnalysis)
        assertEquals(AnswerRef(parent.reply.analysisId!!, parent.reply.analysis.questions.lastIndex), answer.answerRef)
        assertTrue(answer.transcript!!.text.contains("migration"))
        val analysed = answer.analyses.single()
        assertEquals(answer.answerRef, analysed.request.answer)
        assertEquals(Page.Analysis(answer.id, analysed.id), ui.model.page)
    }

    @Test
    fun withTheCoachOffAnalysisAsksForAnInvite() {
        val ui = open(consent = true)
        ui.click("分析"); ui.settle()
        assertTrue(ui.has("请先使用邀请码开通在线分析。"))
    }
}
