/*
 * Serializable record pairing a text with what was said, an integer coverage and missed phrases.
 */
package com.mitenor.talkthrough

import kotlinx.serialization.Serializable

@Serializable
data class SentenceCheck(
    val text: String,
    val said: String,
    val coverage: Int,
    val missedPhrases: List<String>,
)
