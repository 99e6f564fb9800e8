/*
 * Serializable record giving a card's id, type and scene as strings.
 */
package com.mitenor.talkthrough

import kotlinx.serialization.Serializable

@Serializable
data class CardContext(
    val id: String,
    val type: String,
    val scene: String
)
