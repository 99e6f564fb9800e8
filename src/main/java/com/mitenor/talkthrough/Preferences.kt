/*
 * Immutable, serializable bundle of user settings, each with a default.
 */
package com.mitenor.talkthrough

import kotlinx.serialization.Serializable

/**
 * Since every field has a default, decoding input missing a field uses that default instead of
 * failing.
 */
@Serializable
data class Preferences(
    val consent: Boolean = false,
    val nextEvent: String = "work",
    val voice: String = "female",
    val onlineVoice: Boolean = false,
    val rate: Float = 1f,
    val vocabulary: String = "",
    val enabledPresets: Set<String> = emptySet(),
    val welcomeDone: Boolean = false,
    val devAddress: String = "",
    val devToken: String = "",
)
