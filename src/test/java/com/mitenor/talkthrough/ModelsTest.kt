/*
 * Plain JUnit tests of the pure text functions: word normalising, splitting terms and lines, the
 * segments and measures that makeTranscript builds from a WhisperResult, and the scoring of lines,
 * drills and practice scripts. None of them needs the Android runtime, so no Robolectric runner is
 * used.
 */
package com.mitenor.talkthrough

import org.junit.Assert.assertEquals
import org.junit.Test

class ModelsTest {
    @Test
    fun wordsSpellNumbersAndKeepContractions() {
        // Numbers are spelled out (20% becomes twenty percent, 1,200 becomes one thousand two
        // hundred). The curly apostrophe becomes a plain one, punctuation is dropped and stretched
        // fillers fold to um and hmm.
        assertEquals(
            "we grew twenty percent to one thousand two hundred users don't um hmm stop".split(" "),
            words("We grew 20% to 1,200 users. Don’t ummm, mm... stop!"),
        )
        // Trims each term and collapses its inner whitespace, drops blanks, and drops duplicates
        // that differ only in case, keeping the first.
        assertEquals(listOf("a b", "c"), terms(listOf(" a \n b ", "c", "C", "")))
        // Splits after sentence ends and at line breaks, including \r\n, and skips empty lines.
        assertEquals(listOf("First one.", "Second?", "A line", "Third"), practiceLines("First one. Second?\nA line\r\n\nThird"))
    }

    /**
     * Each token lasts 0.4 s, with probability 0.9 unless one is given.
     */
    private fun token(text: String, start: Double, probability: Double = 0.9) = Word(text, start, start + 0.4, probability)

    @Test
    fun makeTranscriptMeasuresAndSegments() {
        val tokens = listOf(
            token(" We", 0.0), token(" met", 0.5), token(" Dr.", 1.0), token(" Smith", 1.5), token(" today.", 2.0),
            token(" Um", 4.5), token(" I", 5.0), token(" don", 5.5), token("'t", 5.7), token(" know,", 6.0, 0.2),
            token(" you", 6.5), token(" know", 7.0), token(" the", 7.5), token(" the", 14.0), token(" plan.", 14.5),
        )
        // The second list holds speech spans as [start, end]. The gaps between them, 2.4–4.5 and
        // 7.9–14.0, feed the pause and others-speaking measures. 16.0 is the total length.
        val result = WhisperResult(
            listOf(WhisperRow(tokens.joinToString("") { it.text }, 0.0, 15.0, tokens)),
            listOf(listOf(0.0, 2.4), listOf(4.5, 7.9), listOf(14.0, 14.9)),
            16.0,
        )
        val transcript = makeTranscript(result)
        // a gap of two seconds ends a segment; "Dr." does not
        assertEquals(listOf("We met Dr. Smith today.", "Um I don't know, you know the", "the plan."), transcript.segments.map { it.text })
        // "know," has probability 0.2, so it is the segment's one unsure word, given without its
        // comma.
        assertEquals(listOf("know"), transcript.segments[1].unsureWords)
        assertEquals(4.5, transcript.segments[1].start, 0.0)
        val m = transcript.measures
        // Um counts both as a filler and as a hesitation; "you know" is counted under you_know.
        assertEquals(1, m.fillers["um"]); assertEquals(1, m.fillers["you_know"]); assertEquals(1, m.hesitation)
        // The one repetition is "the" said twice, across the long gap.
        assertEquals(1, m.repetitions)
        // Only the 2.1 s gap from 2.4 to 4.5 is a pause; its length is rounded to tenths here.
        assertEquals(listOf(Pause(2.4, 2.1)), m.pauses.map { it.copy(length = Math.rint(it.length * 10) / 10) })
        // The 6.1 s gap from 7.9 to 14.0 counts as others speaking, not as a pause, and is taken
        // out of speech time: 14.9 − 6.1 = 8.8.
        assertEquals(1, m.othersSpeakingCount)
        assertEquals(6.1, m.othersSpeakingSeconds!!, 1e-9)
        assertEquals(14.9 - 6.1, m.speechSeconds!!, 1e-9)
        // 15 tokens give 14 words, because "don" and "'t" join into one word.
        assertEquals(14, m.wordCount)
    }

    @Test
    fun checkLineFindsMissedChangedAndExtra() {
        // The said text comes first and the expected text second: "quickly" was said as "fast",
        // "today" was not said, and "really" was added.
        val check = checkLine("We really grew fast in March", "We grew quickly in March today")
        assertEquals(listOf("today"), check.missed)
        assertEquals(listOf("quickly → fast"), check.replacements)
        assertEquals(listOf("really"), check.extra)
        // 4 of the 6 expected words were said (we, grew, in, March): 4/6 rounds to 67.
        assertEquals(67, check.coverage)
        assertEquals(100, checkLine("I'm here", "I am here").coverage)
    }

    @Test
    fun checkDrillNamesKeysAndPhrasesToAvoid() {
        val drill = Drill("d", "提示", "Let me walk you through the results", keys = listOf("walk you through"), avoid = listOf("i will introduce"))
        // The key phrase still counts with "quickly" inserted between its words.
        assertEquals("说到了关键短语 · walk you through", checkDrill("let me walk you quickly through it", drill, true).message)
        // A phrase to avoid is reported even when a key phrase was also said.
        assertEquals("说到了要避免的表达 · i will introduce", checkDrill("I will introduce and walk you through", drill, true).message)
        assertEquals("没有说到关键短语", checkDrill("here are the results", drill, true).message)
        // With the third argument false no check is made, and the self-check message is returned.
        assertEquals("自查 · 听原声和示范", checkDrill("here are the results", drill, false).message)
    }

    @Test
    fun checkScriptScoresAccuracyAndKeyPhrases() {
        val script = PracticeScript(
            listOf(
                ScriptSentence(1, "Our sales grew last year.", listOf(KeyPhrase("sales grew", 4, 14))),
                ScriptSentence(2, "We hired two engineers.", listOf(KeyPhrase("hired two engineers", 3, 22))),
            ),
            9,
        )
        // The third argument, level 2, is passed through to the attempt.
        val attempt = checkScript("our sales grew last year we hired people", script, 2)
        // Of the script's 9 words, 7 were said (the whole first sentence, plus we and hired): 7/9
        // rounds to 78.
        assertEquals(78, attempt.coverage)
        assertEquals(1, attempt.found); assertEquals(2, attempt.total)
        assertEquals(listOf("hired two engineers"), attempt.missed)
        assertEquals(67, attempt.score) // 60 × 7/9 + 40 × 1/2
        // Per sentence: 5 of 5 words, then 2 of 4.
        assertEquals(listOf(100, 50), attempt.sentences.map { it.coverage })
        assertEquals("We hired two engineers.", attempt.sentences[1].text)
        assertEquals(2, attempt.level)
    }
}
