package com.mitenor.talkthrough

/**
 * What a take is for. It travels with one take and says how its result is handled; each kind carries
 * only the data it uses.
 */
sealed interface TakePurpose {

    /**
     * This take answers a question, optionally tied to a [card], the [parent] analysis it came from,
     * and an [index] within it.
     */
    data class Answer(
        val question: String,
        val card: QuestionCard?,
        val parent: StoredAnalysis?,
        val index: Int?
    ) : TakePurpose

    /** This take is a whole-line attempt checked against [reference], optionally for a [drill].
     *  [scored] says whether the attempt is scored. */
    data class Line(
        val key: String,
        val reference: String,
        val drill: Drill? = null,
        val scored: Boolean = true
    ) : TakePurpose

    /** This take redoes a line of the analysis [page] for a given [rewrite]. */
    data class Redo(val page: Page.Analysis, val rewrite: Rewrite) : TakePurpose

    /** This take answers a turn in [scenario], with an optional [target]. */
    data class Talk(val scenario: Scenario, val target: Int?) : TakePurpose

    /** This take is a whole answer for [page]'s practice set at [level]. */
    data class Whole(val page: Page.Practice, val level: Int) : TakePurpose
}
