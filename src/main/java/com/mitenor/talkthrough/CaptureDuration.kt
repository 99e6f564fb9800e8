package com.mitenor.talkthrough

import java.io.File
import kotlinx.coroutines.CoroutineScope

/** Measures [capture] as the take's duration. */
internal class CaptureDuration(private val capture: File) : suspend (CoroutineScope) -> Double {
    /**
     * The scope is unused; only the captured file is measured.
     */
    override suspend fun invoke(scope: CoroutineScope): Double = duration(capture)
}
