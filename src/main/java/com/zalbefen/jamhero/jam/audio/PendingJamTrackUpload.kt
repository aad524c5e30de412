package com.zalbefen.jamhero.jam.audio

import java.io.File
import java.util.UUID

/**
 * One recorded take waiting to be uploaded, stored as a row of the JSON upload queue.
 *
 * Every field has a default so Kotlin emits a no-arg constructor; Gson then keeps these defaults
 * for fields missing from older queue files instead of leaving them null.
 */
data class PendingJamTrackUpload(
    val id: String = UUID.randomUUID().toString(),
    val sessionId: Int = 0,
    val filePath: String = "",
    val durationMs: Int = 0,
    val syncOffsetMs: Int = 0,
    val takeLabel: String? = null,
    val lastError: String? = null,
    val attemptCount: Int = 0,
) {
    fun file(): File = File(filePath)

    /** A blank path never counts as existing, so it cannot resolve to the working directory. */
    fun existsOnDisk(): Boolean = filePath.isNotBlank() && file().isFile
}
