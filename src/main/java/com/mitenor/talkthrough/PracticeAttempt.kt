/*
 * Serializable practice result. created defaults to construction time in epoch milliseconds, and
 * sentences defaults to an empty list.
 */
package com.mitenor.talkthrough

import kotlinx.serialization.Serializable

@Serializable
data class PracticeAttempt(
    val score: Int, val coverage: Int, val found: Int, val total: Int,
    val missed: List<String>, val level: Int,
    val created: Long = System.currentTimeMillis(), val sentences: List<SentenceCheck> = emptyList())
