/*
 * Copies one file over another as a scope-taking suspend function and returns the target file.
 */
package com.mitenor.talkthrough

import java.io.File
import kotlinx.coroutines.CoroutineScope

/** Copies [source] into [file], replacing it. */
internal class RecordingCopy(
    private val source: File,
    private val file: File,
) : suspend (CoroutineScope) -> File {
    override suspend fun invoke(scope: CoroutineScope): File {
        return source.copyTo(file, overwrite = true)
    }
}
