/*
 * Robolectric tests of the drill, card and preset screens, driven through Ui with the Device.kt
 * shadows, so flite speech goes through RecordingService and back into AppState. Each test seeds
 * or opens the app, clicks buttons by their visible labels and checks both the model and the
 * screen.
 */
package com.mitenor.talkthrough

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [Microphone::class, WavRetriever::class, WavExtractor::class])
class DrillsTest {
    @Test
    fun aSpokenDrillGetsItsKeyPhraseMessage() {
        Ui.seed(Library(preferences = Preferences(welcomeDone = true, nextEvent = "interview")))
        val ui = Ui.launch()
        ui.click("句型练习")
        assertEquals(listOf("句型练习", "面试回答"), ui.texts().take(2))
        ui.click("会议汇报")
        assertTrue(ui.has("我来简单介绍一下这周的进展。"))
        ui.click("看中文说英文")
        // The spoken sentence contains "progress we made", the key phrase that the message below
        // names.
        ui.record(Wav.say("Let me walk you through the progress we made this week."))
        // getValue throws if the recording left no check under this key.
        val check = ui.model.chosenLine.getValue("drill-meeting:update")
        assertEquals("说到了关键短语 · progress we made", check.message)
        assertTrue(ui.has("说到了关键短语 · progress we made"))
    }

    @Test
    fun aCardAnswerHasTheCardsTargetAndCarriesTheCard() {
        Ui.seed(Library(preferences = Preferences(welcomeDone = true)))
        val ui = Ui.launch()
        ui.click("问答卡片")
        val card = ui.model.cards.first { it.type == "multi_part" }
        ui.click("录音回答") // the last card: 60 s
        ui.click("同意并继续")
        // Before a card is chosen the take uses a 60 s target; answering with the card below
        // switches it to 90 s.
        assertEquals(60, ui.model.take!!.target)
        ui.click("取消")
        // Calls answer on the model directly with the card; idle() then lets the page update
        // before target is read.
        ui.model.answer(card.question, card = card)
        ui.idle()
        assertEquals(90, ui.model.take!!.target)
        ui.record(Wav.say("I chose this method because it is fast, and its limit is memory."))
        val answer = ui.model.library.recordings.single()
        // The saved recording carries the card's id, type and scene in its scenario, and the
        // question as its title.
        assertEquals(Scenario.answer(card.question, CardContext(card.id, card.type, card.scene)), answer.scenario)
        assertEquals(card.question, answer.title)
    }

    @Test
    fun presetsSwitchedOnReachSpeechInTheirOrderWithTheOwnTerms() {
        val ui = Ui.launch()
        ui.click("常用词")
        // The own terms are split on the full-width comma and on line breaks.
        ui.type("自己的词", "gRPC，Figma\nPostgres"); ui.click("保存常用词")
        ui.click("软件工程 · Engineering"); ui.click("学术研究 · Research")
        assertEquals(setOf("engineering", "research"), ui.model.prefs.enabledPresets)
        // The own terms come first, in their typed order, followed by each enabled preset's terms.
        // Research's terms come before engineering's even though engineering was switched on
        // first.
        assertEquals(
            listOf("gRPC", "Figma", "Postgres", "hypothesis", "baseline", "ablation study", "peer review", "Kubernetes", "latency", "deployment", "API"),
            ui.model.termsForSpeech(),
        )
    }
}
