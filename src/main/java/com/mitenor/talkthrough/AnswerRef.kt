/*
 * Serializable reference pairing an analysis id with a question index, both required.
 */
package com.mitenor.talkthrough

import kotlinx.serialization.Serializable

@Serializable
data class AnswerRef(val analysisId: String, val questionIndex: Int)
