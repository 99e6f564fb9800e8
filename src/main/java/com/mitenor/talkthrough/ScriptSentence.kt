package com.mitenor.talkthrough

import kotlinx.serialization.Serializable

@Serializable
data class ScriptSentence(
    val id: Int,
    val text: String,
    val keyPhrases: List<KeyPhrase> = emptyList(),
) {
    /** The text with the non-whitespace code points of each valid key phrase range replaced by underscores. */
    fun masked(): String {
        // Offsets count code points, so a surrogate pair is one position.
        val codePoints = text.codePoints().toArray()
        for (phrase in keyPhrases) {
            // Empty, reversed or out-of-range phrases are skipped rather than thrown.
            if (phrase.start < 0 || phrase.end <= phrase.start || phrase.end > codePoints.size) continue
            for (i in phrase.start until phrase.end) {
                if (!Character.isWhitespace(codePoints[i])) codePoints[i] = '_'.code
            }
        }
        return String(codePoints, 0, codePoints.size)
    }
}
