/*
 * Turns speech-recognition output into timed words, segments and speaking measures, and scores
 * spoken attempts against reference text. words and normalized put text into one form (lowercase,
 * spelled-out numbers, canonical hesitations, and in normalized expanded contractions) so that
 * comparisons match word by word. makeTranscript merges tokens into timed words, groups them
 * through segmentWords, and derives pace, pause, filler and repeat counts. checkLine, checkDrill
 * and checkScript line an attempt up with its reference through an LCS table in aligned. When that
 * table would be too large, commonWords only counts the shared words.
 */
package com.mitenor.talkthrough

import java.math.BigInteger
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNamingStrategy
import kotlin.math.roundToInt

/**
 * Shared JSON settings: unknown keys are skipped on read, defaults are written, null properties
 * are omitted and property names map to snake_case.
 */
val JsonCodec = Json { ignoreUnknownKeys = true; encodeDefaults = true; explicitNulls = false; namingStrategy = JsonNamingStrategy.SnakeCase }
/**
 * Folds spelling variants of fillers into the canonical forms in hesitations, so "ummm" and "erm"
 * both count as "um".
 */
private val hesitationWords = mapOf(
    "umm" to "um", "uhm" to "um", "ummm" to "um", "erm" to "um",
    "mm" to "hmm", "mmm" to "hmm", "hm" to "hmm", "hmmm" to "hmm", "mhm" to "hmm",
    "uhh" to "uh", "uhhh" to "uh", "er" to "uh", "err" to "uh",
    "ah" to "uh", "ahh" to "uh", "eh" to "uh", "huh" to "uh",
)

private val hesitations = setOf("um", "uh", "hmm")
/**
 * Fillers that are counted in measures; a repeat made only of these words is not counted as a
 * repeat.
 */
private val discourse = setOf("like", "so", "basically", "actually")

/**
 * The order of steps matters: the percent sign becomes a word before digits are spelled out, and
 * thousands commas go first, so "1,250%" yields "one thousand two hundred fifty percent".
 */
fun words(text: String): List<String> {
    var spoken = text.lowercase().replace('’', '\'').replace('‘', '\'')
    spoken = percent.replace(spoken, "\$1 percent")
    spoken = thousands.replace(spoken, "")
    // Digit runs of a million or more, or too long for an Int, become a space and drop out of the
    // word list.
    spoken = digits.replace(spoken) { match ->
        match.value.toIntOrNull()?.takeIf { it < 1_000_000 }?.let { " ${numberWords(it)} " } ?: " "
    }
    // Only letters, digits and apostrophes stay inside words; edge apostrophes are trimmed next,
    // so quoted words lose them but "don't" keeps its own.
    spoken = nonWords.replace(spoken, " ")
    return spoken.split(' ').map { it.trim('\'') }.filter(String::isNotBlank).map { hesitationWords[it] ?: it }
}

/**
 * Whitespace runs collapse to one space, entries must be 1 to 80 characters, case-insensitive
 * duplicates keep their first spelling, and at most 200 are kept.
 */
fun terms(values: Iterable<String>): List<String> {
    val normalized = values.map { it.trim().replace(Regex("\\s+"), " ") }
        .filter { it.length in 1..80 }
        .distinctBy { it.lowercase() }
    return normalized.take(200)
}

fun makeTranscript(output: WhisperResult): Transcript {
    val transcript = output.rows.joinToString("") { it.text }.trim()
    val collected = mutableListOf<Word>()
    for (row in output.rows) {
        val aligned = mutableListOf<Word>()
        for (token in row.tokens) {
            // Skips blank tokens and special markers beginning with "[_" or "<|".
            if (token.text.isBlank() || token.text.startsWith("[_") || token.text.startsWith("<|")) continue
            val spoken = token.text.trim()
            val isSpokenWord = spoken.any(Char::isLetterOrDigit)
            // A start outside the row falls back to the row start, and a bad end falls back to the
            // word's start, so each word stays inside its row.
            val start = if (token.start >= row.start && token.start <= row.end) token.start else row.start
            val end = if (token.end >= start && token.end <= row.end) token.end else start
            // A token starts a new word only if it begins with whitespace and holds a letter or
            // digit; punctuation and word pieces attach to the previous word. The first token of
            // each row always starts a word, because aligned is reset per row.
            if (aligned.isEmpty() || (token.text.first().isWhitespace() && isSpokenWord)) {
                aligned += Word(spoken, start, end, token.probability)
            } else {
                val last = aligned.last()
                // Punctuation keeps the previous end and probability; a word piece extends the end
                // and averages probability pairwise, so later pieces weigh more.
                aligned[aligned.lastIndex] = last.copy(
                    text = last.text + spoken,
                    end = if (isSpokenWord) maxOf(last.end, end) else last.end,
                    probability = if (isSpokenWord) (last.probability + token.probability) / 2 else last.probability,
                )
            }
        }
        collected += aligned
    }

    val segments = segmentWords(collected, transcript)
    val saidWords = words(transcript)
    // Two-word phrases are counted as adjacent word pairs, since words() never yields an
    // underscore.
    val counts = (hesitations + discourse + setOf("you_know", "i_mean")).associateWith { phrase ->
        if (phrase.contains('_')) saidWords.zipWithNext().count { "${it.first}_${it.second}" == phrase }
        else saidWords.count { it == phrase }
    }
    val spoken = saidWords.filter { it !in hesitations }
    // Counts immediate repeats of one to three words, ignoring repeats made only of discourse words.
    var repeats = 0
    var index = 0
    while (index < spoken.size) {
        // Longest repeat first: in "i went i went home", size 2 matches at index 0, so one repeat
        // is counted and the scan jumps to "home".
        val phrase = (3 downTo 1).firstOrNull { size ->
            index + 2 * size <= spoken.size &&
            (0 until size).all { spoken[index + it] == spoken[index + size + it] } &&
            !(0 until size).all { spoken[index + it] in discourse }
        }
        if (phrase != null) {
            repeats++
            index += 2 * phrase
        } else {
            index++
        }
    }
    // Intervals are [start, end] pairs in seconds; malformed or empty ones are dropped. The span
    // runs from the first start to the last end.
    val seconds = output.speech.filter { it.size == 2 && it[1] > it[0] }
    val span = seconds.takeIf { it.isNotEmpty() }?.let { it.last()[1] - it.first()[0] }?.takeIf { it > 0 }
    // Gaps of at least one second are pauses. Gaps of five seconds or more count as another
    // speaker and are subtracted from talking time.
    val gaps = seconds.zipWithNext().mapNotNull { (a, b) ->
        val length = b[0] - a[1]
        if (length >= 1) Pause(a[1], length) else null
    }
    val longPauses = gaps.filter { it.length >= 5 }
    val shortPauses = gaps.filter { it.length < 5 }
    val longPauseSeconds = longPauses.sumOf(Pause::length)
    // If subtracting long pauses would leave nothing, the whole span is used instead.
    val talking = span?.let { if (it - longPauseSeconds > 0) it - longPauseSeconds else it }
    // Rates are per minute of talking time, e.g. 150 words in 120 seconds gives 75; they are null
    // when no valid interval exists. The others-speaking fields are null rather than zero.
    return Transcript(
        transcript,
        segments,
        collected,
        Measures(
            output.duration,
            talking,
            saidWords.size,
            talking?.let { saidWords.size / it * 60 },
            shortPauses.size,
            shortPauses.sumOf(Pause::length),
            shortPauses.maxOfOrNull(Pause::length),
            shortPauses,
            counts,
            repeats,
            talking?.let { hesitations.sumOf { phrase -> counts.getValue(phrase) } / it * 60 },
            othersSpeakingCount = longPauses.size.takeIf { it > 0 },
            othersSpeakingSeconds = longPauseSeconds.takeIf { it > 0 },
        ),
    )
}

private val abbreviations = setOf("mr.", "mrs.", "ms.", "dr.", "prof.", "vs.", "e.g.", "i.e.", "etc.", "fig.", "approx.")
/**
 * After these words a comma does not close a segment, so "so," or "you know," stay inside the
 * clause.
 */
private val clauseFillers = setOf(
    "so", "um", "uh", "hmm", "like", "well", "yeah", "okay", "oh", "and", "but", "or", "know", "then", "mean",
    "basically", "actually", "honestly", "right",
)

/**
 * Without timed words, the text is split into lines with zero times instead.
 */
private fun segmentWords(input: List<Word>, text: String): List<Segment> {
    if (input.isEmpty()) {
        return practiceLines(text).mapIndexed { index, line -> Segment(index + 1, 0.0, 0.0, line) }
    }
    val windows = mutableListOf<List<Word>>()
    val current = mutableListOf<Word>()
    fun flush() { if (current.isNotEmpty()) { windows += current.toList(); current.clear() } }
    for (word in input) {
        // A silence of two seconds or more closes the window before the next word joins.
        if (current.lastOrNull()?.let { word.start - it.end >= 2.0 } == true) flush()
        current += word
        val spoken = word.text.trim('"', '\'', '(', ')', '“', '”', '‘', '’').lowercase()
        // A window also closes after sentence-final punctuation (abbreviations excluded), at 40
        // words, or at a comma once it has 10 words, unless the word before the comma is a filler.
        if ((spoken.lastOrNull() in listOf('.', '?', '!') && spoken !in abbreviations) ||
            current.size >= 40 || (current.size >= 10 && spoken.endsWith(',') && spoken.trim(',') !in clauseFillers)
        ) flush()
    }
    flush()
    val spans = mutableListOf<List<Word>>()
    val hesitation = mutableListOf<Word>()
    for (window in windows) {
        // Windows of one or two words made only of hesitations are prepended to the next window.
        // Leftovers join the last span, or form the only span. A word without letters passes too,
        // since all() on an empty list is true.
        if (window.size <= 2 && window.all { words(it.text).all(hesitations::contains) }) hesitation += window
        else { spans += hesitation.toList() + window; hesitation.clear() }
    }
    if (hesitation.isNotEmpty()) if (spans.isEmpty()) spans += hesitation.toList() else spans[spans.lastIndex] = spans.last() + hesitation
    return spans.mapIndexed { index, span ->
        fun rounded(value: Double) = Math.rint(value * 100) / 100
        val start = rounded(span.first().start)
        val end = rounded(maxOf(span.first().start, span.last().end))
        // Words below 0.5 probability are listed unless they are only hesitations. They are
        // trimmed of punctuation, deduplicated and capped at 50 entries of up to 60 characters.
        val lowConfidence = span.filter { it.probability < 0.5 && words(it.text).any { word -> word !in hesitations } }
        Segment(index + 1, start, end, span.joinToString(" ") { it.text }, terms(lowConfidence.map { it.text.trim('.', ',', '?', '!', ';', ':', '"', '(', ')') }).take(50).filter { it.length <= 60 })
    }
}

/**
 * Splits after . ! ? or their full-width forms when whitespace follows, and at each line break.
 */
fun practiceLines(text: String): List<String> = text.trim().split(Regex("(?<=[.!?。！？])\\s+|\\s*\\n\\s*")).map(String::trim).filter(String::isNotEmpty)

/**
 * The phrase words must appear in order with at most maxGap other words between them: with maxGap
 * 1, "make sense" is found in "make no sense". On failure the search moves to the next occurrence
 * of the first word; an empty phrase never matches.
 */
private fun containsPhrase(said: List<String>, phrase: List<String>, maxGap: Int): Boolean {
    if (phrase.isEmpty()) return false
    val first = phrase.first()
    search@ for (start in said.indices) if (said[start] == first) {
        var found = start
        for (word in phrase.drop(1)) {
            val next = ((found + 1)..minOf(said.lastIndex, found + maxGap + 1)).firstOrNull { said[it] == word } ?: continue@search
            found = next
        }
        return true
    }
    return false
}

private val contractions = mapOf(
    "i'm" to "i am", "i'll" to "i will", "i've" to "i have", "we're" to "we are",
    "we'll" to "we will", "we've" to "we have", "you're" to "you are", "you'll" to "you will", "they're" to "they are",
    "it's" to "it is", "that's" to "that is", "there's" to "there is", "don't" to "do not", "doesn't" to "does not", "didn't" to "did not", "isn't" to "is not",
    "aren't" to "are not", "weren't" to "were not", "haven't" to "have not", "hasn't" to "has not", "won't" to "will not", "can't" to "can not",
    "cannot" to "can not", "couldn't" to "could not", "shouldn't" to "should not",
)

/** Spells out a non-negative number in English words. */
private fun numberWords(n: Int): String {
    if (n < 20) return units[n]
    if (n < 100) return tens[n / 10] + if (n % 10 == 0) "" else " ${units[n % 10]}"
    if (n < 1000) return "${units[n / 100]} hundred" + if (n % 100 == 0) "" else " ${numberWords(n % 100)}"
    // Callers pass values below a million, so the thousands part stays below 1000: 1250 becomes
    // "one thousand" plus "two hundred fifty".
    return "${numberWords(n / 1000)} thousand" + if (n % 1_000 == 0) "" else " ${numberWords(n % 1_000)}"
}

private val units = "zero one two three four five six seven eight nine ten eleven twelve thirteen fourteen fifteen sixteen seventeen eighteen nineteen".split(" ")
/**
 * Entries 0 and 1 are never read, since numbers below 20 use units.
 */
private val tens = "_ _ twenty thirty forty fifty sixty seventy eighty ninety".split(" ")

private fun normalized(text: String): List<String> = words(text)
    .filterNot(hesitations::contains)
    .flatMap { (contractions[it] ?: it).split(' ') }

private val digits = Regex("\\d+")
private val percent = Regex("(\\d+)\\s*%")
/**
 * Removes a comma between a digit and exactly three closing digits, so "12,500" becomes "12500"
 * but "1,5" is kept.
 */
private val thousands = Regex("(?<=\\d),(?=\\d{3}\\b)")
private val nonWords = Regex("[^\\p{L}\\p{N}']+")

/** Whether the alignment table for the two word lists stays small enough to build. */
private fun canAlign(a: List<String>, b: List<String>) = (a.size + 1L) * (b.size + 1) <= 4_000L * 4_000L

/**
 * table[i * width + j] holds the LCS length of a from i and b from j, filled from the end. The
 * walk matches equal words, otherwise moves toward the larger remainder and skips in a on ties.
 * For "i go home" against "i went home", the pairs are (0,0) and (2,2).
 */
private fun aligned(a: List<String>, b: List<String>): List<Pair<Int, Int>> {
    val width = b.size + 1
    val table = IntArray((a.size + 1) * width)
    for (i in a.indices.reversed()) for (j in b.indices.reversed()) table[i * width + j] =
        if (a[i] == b[j]) table[(i + 1) * width + j + 1] + 1 else maxOf(table[(i + 1) * width + j], table[i * width + j + 1])
    val pairs = mutableListOf<Pair<Int, Int>>()
    var i = 0
    var j = 0
    while (i < a.size && j < b.size) {
        if (a[i] == b[j]) { pairs += i to j; i++; j++ }
        else if (table[(i + 1) * width + j] >= table[i * width + j + 1]) i++ else j++
    }
    return pairs
}

/** Length of the longest common subsequence, computed bit-parallel without a table. */
private fun commonWords(said: List<String>, reference: List<String>): Int {
    // Bit k marks reference position k; BigInteger lets the mask be as long as the reference.
    val positions = reference.withIndex().groupBy({ it.value }, { it.index })
    var active = BigInteger.ZERO
    for (word in said) {
        val ending = positions[word]?.fold(BigInteger.ZERO) { acc, index -> acc.setBit(index) } ?: BigInteger.ZERO
        val spanning = active or ending
        // Each said word updates the bit vector in one step, and the final count of set bits is
        // the LCS length.
        active = spanning and spanning.subtract(active.shiftLeft(1).setBit(0)).inv()
    }
    return active.bitCount()
}

fun checkLine(attempt: String, reference: String): LineCheck {
    val said = normalized(attempt); val expected = normalized(reference)
    val alignable = canAlign(said, expected)
    // Too large for the table: coverage comes from commonWords alone, with no word-level
    // differences.
    if (!alignable) {
        return LineCheck(attempt, if (expected.isEmpty()) 0 else (commonWords(said, expected) * 100.0 / expected.size).roundToInt(), emptyList(), emptyList(), emptyList())
    }
    val pairs = aligned(said, expected)
    val missing = mutableListOf<String>(); val added = mutableListOf<String>(); val changed = mutableListOf<String>()
    var previousSaid = 0; var previousReference = 0
    // The sentinel (said.size, expected.size) covers words after the last match. A one-word gap on
    // both sides is a substitution; any other gap lists added and missing words. For "i go home"
    // against "i went home" this gives "went → go" and coverage 67.
    for ((spoken, wanted) in pairs + (said.size to expected.size)) {
        val skippedSaid = spoken - previousSaid
        val skippedExpected = wanted - previousReference
        if (skippedSaid == 1 && skippedExpected == 1) changed += expected[previousReference] + " → " + said[previousSaid]
        else { added += said.subList(previousSaid, spoken); missing += expected.subList(previousReference, wanted) }
        previousSaid = spoken + 1; previousReference = wanted + 1
    }
    return LineCheck(attempt, if (expected.isEmpty()) 0 else (pairs.size * 100.0 / expected.size).roundToInt(), missing, changed, added)
}

fun checkDrill(attempt: String, drill: Drill, scored: Boolean): LineCheck {
    val said = normalized(attempt)
    // The best coverage among the reference and its alternates wins, and the first wins on ties.
    val check = (listOf(drill.reference) + drill.alternates).map { checkLine(attempt, it) }.maxBy(LineCheck::coverage)
    // Avoided phrases must appear word for word; key phrases may have one extra word between their
    // words.
    val avoid = drill.avoid.firstOrNull { containsPhrase(said, normalized(it), 0) }
    val key = drill.keys.firstOrNull { containsPhrase(said, normalized(it), 1) }
    // An avoided phrase outranks a key phrase; unscored drills or drills without keys get a
    // self-check message.
    val feedback = when {
        !scored || drill.keys.isEmpty() -> "自查 · 听原声和示范"
        avoid != null -> "说到了要避免的表达 · $avoid"
        key != null -> "说到了关键短语 · " + key
        else -> "没有说到关键短语"
    }
    return check.copy(message = feedback)
}

fun checkScript(attempt: String, script: PracticeScript, level: Int): PracticeAttempt {
    // Unlike checkLine, contractions are not expanded here.
    val said = words(attempt).filterNot(hesitations::contains)
    val paragraphs = script.sentences.map { sentence -> words(sentence.text).filterNot(hesitations::contains) }
    val reference = paragraphs.flatten()
    val alignable = canAlign(said, reference)
    val pairs = if (alignable) aligned(said, reference) else emptyList()
    val referenceCorrect = BooleanArray(reference.size)
    val inserted = List(paragraphs.size) { mutableListOf<String>() }
    val referenceParagraph = paragraphs.flatMapIndexed { paragraph, sentence -> List(sentence.size) { paragraph } }
    var lastSaid = 0; var activeParagraph = 0
    // A matched word goes to its reference sentence; unmatched words go to the sentence of the
    // preceding match, or the first sentence before any match.
    for ((spoken, wanted) in pairs) {
        referenceCorrect[wanted] = true
        while (lastSaid < spoken) inserted[activeParagraph] += said[lastSaid++]
        activeParagraph = referenceParagraph[wanted]
        inserted[activeParagraph] += said[spoken]
        lastSaid = spoken + 1
    }
    // The guard avoids indexing when the script has no sentences.
    if (inserted.isNotEmpty()) while (lastSaid < said.size) inserted[activeParagraph] += said[lastSaid++]
    val correctWords = if (alignable) pairs.size else commonWords(said, reference)
    val accuracy = if (reference.isEmpty()) 0.0 else correctWords.toDouble() / reference.size
    val keys = script.sentences.flatMap(ScriptSentence::keyPhrases).map(KeyPhrase::text)
    val missed = keys.filterNot { containsPhrase(said, words(it).filterNot(hesitations::contains), 1) }
    val content = if (keys.isEmpty()) 1.0 else (keys.size - missed.size).toDouble() / keys.size
    val sentenceResults = if (!alignable) emptyList() else {
        var offset = 0
        script.sentences.mapIndexed { idx, sentence ->
            val length = paragraphs[idx].size
            // A sentence scores the share of its reference words matched, and an empty sentence
            // scores 100. Its key phrases are checked only against the words assigned to it.
            val count = (offset until offset + length).count { referenceCorrect[it] }
            offset += length
            val sentenceSaid = inserted[idx]
            SentenceCheck(sentence.text, sentenceSaid.joinToString(" "), if (length == 0) 100 else (count * 100.0 / length).roundToInt(),
                sentence.keyPhrases.map(KeyPhrase::text).filterNot { containsPhrase(sentenceSaid, words(it), 1) })
        }
    }
    // Accuracy 0.8 with 3 of 4 keys gives 48 + 30 = 78.
    val score = (60 * accuracy + 40 * content).roundToInt()
    return PracticeAttempt(score, (accuracy * 100).roundToInt(), keys.size - missed.size, keys.size, missed, level, sentences = sentenceResults)
}
