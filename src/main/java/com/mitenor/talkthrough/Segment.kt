package com.mitenor.talkthrough

import kotlinx.serialization.Serializable

// One segment: its time span, its text, and the words in it marked as unsure.
@Serializable
data class Segment(
    val id: Int,
    val start: Double,
    val end: Double,
    val text: String,
    val unsureWords: List<String> = emptyList(),
)
