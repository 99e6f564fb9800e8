package com.mitenor.talkthrough

import kotlinx.serialization.Serializable

/** A sentence the learner chose to keep: the original, its rewrite and why. */
@Serializable
data class SavedSentence(
    val original: String,
    val rewrite: String,
    val why: String,
)
