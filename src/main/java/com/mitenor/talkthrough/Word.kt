/*
 * Holds one word's text with its start and end values and a probability, serializable through
 * kotlinx.serialization.
 */
package com.mitenor.talkthrough

import kotlinx.serialization.Serializable

/**
 * Input that omits probability decodes with the default of 1.0.
 */
@Serializable
data class Word(
    val text: String,
    val start: Double,
    val end: Double,
    val probability: Double = 1.0
)
