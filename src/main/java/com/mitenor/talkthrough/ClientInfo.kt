/*
 * Serializable client details; region is nullable, but time zone and app version are not.
 */
package com.mitenor.talkthrough

import kotlinx.serialization.Serializable

@Serializable
data class ClientInfo(
    val region: String?,
    val timeZone: String,
    val appVersion: String,
)
