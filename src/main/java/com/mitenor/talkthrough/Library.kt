/*
 * Bundles recordings, saved sentences, line scripts and preferences into one serializable value.
 */
package com.mitenor.talkthrough

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding input that omits any of them still succeeds.
 */
@Serializable
data class Library(
    val recordings: List<Recording> = emptyList(),
    val saved: List<SavedSentence> = emptyList(),
    val lineScripts: List<LineScript> = emptyList(),
    val preferences: Preferences = Preferences(),
)
