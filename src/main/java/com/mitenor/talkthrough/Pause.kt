package com.mitenor.talkthrough

import kotlinx.serialization.Serializable

/** A pause, given by its start and its length. */
@Serializable
data class Pause(
  val start: Double,
  val length: Double,
)
