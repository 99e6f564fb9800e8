/*
 * Serializable pairing of script sentences with a word count that nothing here checks against
 * them.
 */
package com.mitenor.talkthrough

import kotlinx.serialization.Serializable

@Serializable
data class PracticeScript(
    val sentences: List<ScriptSentence>,
    val wordCount: Int
)
