/*
 * Serializable wrapper holding a list of question cards as one object.
 */
package com.mitenor.talkthrough

import kotlinx.serialization.Serializable

@Serializable
data class CardBank(val cards: List<QuestionCard>)
