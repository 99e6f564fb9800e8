/*
 * Copies a captured take over the replay file, replacing it.
 */
package com.mitenor.talkthrough

import java.io.File

internal fun processTakeCopy(capture: File, replay: File?): File {
    return capture.copyTo(replay!!, overwrite = true)
}
