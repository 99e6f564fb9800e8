/*
 * Kotlinx-serializable transcript row holding its text, start and end numbers, and a list of Word
 * items.
 */
package com.mitenor.talkthrough

import kotlinx.serialization.Serializable

@Serializable data class WhisperRow(
    val text: String, val start: Double, val end: Double, val tokens: List<Word>
)
