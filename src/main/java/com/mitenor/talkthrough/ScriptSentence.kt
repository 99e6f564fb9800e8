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
        val cps = text.codePoints().toArray()
        for (kp in keyPhrases) {
            // Empty, reversed or out-of-range phrases are skipped rather than thrown.
            if (kp.start < 0 || kp.end <= kp.start || kp.end > cps.size) continue
            for (i in kp.start until kp.end) {
                if (!Character.isWhitespace(cps[i])) cps[i] = '_'.code
            }
        }
        return String(cps, 0, cps.size)
    }
}
