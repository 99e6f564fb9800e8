/*
 * Holds one question card, with id, type, scene and question text, as kotlinx-serializable data.
 */
package com.mitenor.talkthrough

import kotlinx.serialization.Serializable

@Serializable
data class QuestionCard(
    val id: String,
    val type: String,
    val scene: String,   // 情境
    val question: String // 引導問題
)
