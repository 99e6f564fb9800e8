/*
 * Holds full text alongside its segments, words and measures, serializable with
 * kotlinx.serialization.
 */
package com.mitenor.talkthrough

import kotlinx.serialization.Serializable

@Serializable
data class Transcript(
    val text: String,
    val segments: List<Segment>,
    val words: List<Word>,
    val measures: Measures,
)
