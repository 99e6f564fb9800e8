/*
 * Serializable bank that holds its content as a list of DrillGroup entries.
 */
package com.mitenor.talkthrough

import kotlinx.serialization.Serializable

@Serializable
data class DrillBank(val groups: List<DrillGroup>)
