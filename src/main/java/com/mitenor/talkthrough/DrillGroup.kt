/*
 * Serializable group of Drill items with a title, note, scored flag and event strings.
 */
package com.mitenor.talkthrough

import kotlinx.serialization.Serializable

@Serializable
data class DrillGroup(
    val id: String,
    val title: String,
    val note: String,
    val scored: Boolean,
    val events: List<String>,
    val items: List<Drill>,
)
