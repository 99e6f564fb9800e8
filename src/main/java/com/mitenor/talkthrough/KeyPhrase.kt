/*
 * Serializable phrase text paired with integer start and end positions.
 */
package com.mitenor.talkthrough

import kotlinx.serialization.Serializable

@Serializable
data class KeyPhrase(val text: String, val start: Int, val end: Int)
