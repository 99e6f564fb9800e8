package com.mitenor.talkthrough

import kotlinx.serialization.Serializable

/**
 * The settings the practice session runs on.
 *
 * - `kind`: the type of conversation being practiced, "presentation" or "answer".
 *   Default is "presentation".
 * - `stage`: which presentation stage to practice. Defaults to "rehearsal"; null
 *   for answer practice.
 * - `template`: which scenario template to use. Null means not set.
 * - `question`: the question being answered. Only set when kind == "answer".
 * - `card`: what this card is, as the learner entered it. May be null.
 */
@Serializable
data class Scenario(
    val kind: String = "presentation",
    val stage: String? = "rehearsal",
    val template: String? = null,
    val question: String? = null,
    val card: CardContext? = null,
) {
    /**
     * Sets stage to null explicitly, since the constructor default is "rehearsal" and an answer
     * scenario would otherwise carry a presentation stage. Template keeps its null default.
     */
    companion object {
        /** Builds a Q&A answer-practice scenario for the given question. */
        fun answer(question: String, card: CardContext? = null) = Scenario(
            kind = "answer",
            stage = null,
            question = question,
            card = card,
        )
    }
}
