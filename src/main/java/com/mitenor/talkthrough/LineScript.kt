/*
 * Serializable titled text whose id defaults to a new random UUID string.
 */
package com.mitenor.talkthrough

import java.util.UUID
import kotlinx.serialization.Serializable

@Serializable
data class LineScript(
    val id: String = UUID.randomUUID().toString(),
    val title: String,
    val text: String
)
