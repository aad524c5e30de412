package com.zalbefen.jamhero.data.repository

import com.zalbefen.jamhero.logging.ClientLogManager
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

class MusicianRepository(
    private val clientLogManager: ClientLogManager? = null,
) {

    /**
     * Uploads a jam track, retrying failed attempts (1 to 5) with a growing delay between them.
     * Each attempt is bounded by a timeout derived from the file size.
     */
    suspend fun uploadJamTrack(
        sessionId: Int,
        file: File,
        durationMs: Int,
        syncOffsetMs: Int,
        trackKind: String,
        takeLabel: String = "",
        maxAttempts: Int,
        onAttempt: ((Int, Int) -> Unit)? = null,
    ) {
        // maxAttempts is clamped to 1..5, so zero or a negative value still makes one attempt and
        // a large value makes at most five.
        val attempts = maxAttempts.coerceIn(1, 5)
        var lastError: Exception? = null

        clientLogManager?.warn(
            "jam_upload",
            "Upload started",
            details = mapOf(
                "session_id" to sessionId,
                "bytes" to file.length(),
                "duration_ms" to durationMs,
                "max_attempts" to attempts
            )
        )
        // The start entry is flushed before any network work, so it is written even if the upload
        // then fails or hangs.
        withContext(Dispatchers.IO) { clientLogManager?.flushBlocking() }

        repeat(attempts) { attempt ->
            onAttempt?.invoke(attempt + 1, attempts)
            try {
                withContext(Dispatchers.IO) {
                    // The timeout is recomputed from the current file length on every attempt and
                    // again for the timeout message.
                    withTimeout(uploadAttemptTimeoutMs(file.length())) {
                        uploadAttempt(
                            sessionId,
                            file,
                            durationMs,
                            syncOffsetMs,
                            trackKind,
                            takeLabel,
                        )
                    }
                }
                clientLogManager?.info(
                    "jam_upload",
                    if (trackKind == "master") "Master mix published" else "Stem sent to conductor",
                    details = mapOf(
                        "session_id" to sessionId,
                        "bytes" to file.length(),
                        "duration_ms" to durationMs
                    )
                )
                return
            } catch (e: Exception) {
                // Innermost cause of the failure
                val rootCause = generateSequence<Throwable>(e) { it.cause }.lastOrNull() ?: e
                // A timeout gets its own message, a root-cause message containing "CANCEL" is
                // reported as a connection reset, and any other failure is kept unchanged.
                lastError = when {
                    e is kotlinx.coroutines.TimeoutCancellationException ->
                        IllegalStateException(
                            "Upload timed out after ${uploadAttemptTimeoutMs(file.length()) / 1000}s",
                        )
                    rootCause.message?.contains(
                        "CANCEL",
                        ignoreCase = true,
                    ) == true ->
                        IllegalStateException("Upload connection reset \u2014 try again on Wi\u2011Fi or tap Retry")
                    else -> (e as? Exception) ?: IllegalStateException(e.message ?: "Upload failed")
                }
                clientLogManager?.error(
                    "jam_upload",
                    "Upload attempt ${attempt + 1}/$attempts failed",
                    details = mapOf(
                        "session_id" to sessionId,
                        "bytes" to file.length(),
                        "duration_ms" to durationMs,
                        "sync_offset_ms" to syncOffsetMs,
                        "exception" to e.javaClass.simpleName
                    ),
                    error = e.message
                )
                // Each failed attempt is flushed at once, so the failure is recorded before the
                // backoff delay or the final throw.
                withContext(Dispatchers.IO) { clientLogManager?.flushBlocking() }
                if (attempt < attempts - 1) {
                    // The wait grows linearly, 2s after the first failure, 4s after the second, up
                    // to 8s, and no wait follows the last attempt.
                    delay(2000L * (attempt + 1))
                }
            }
        }
        // Only the error from the last attempt is thrown, and earlier errors are only logged.
        throw lastError ?: IllegalStateException("Upload failed")
    }

}
