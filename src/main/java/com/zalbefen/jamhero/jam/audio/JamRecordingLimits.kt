package com.zalbefen.jamhero.jam.audio

/** Soft and hard length limits for one local take, and the warning shown as they approach. */
object JamRecordingLimits {
    const val SOFT_LIMIT_MS = 25L * 60_000L
    const val HARD_LIMIT_MS = 30L * 60_000L

    /** Null below the soft limit; otherwise a short warning naming the time left or the stop. */
    fun limitWarningForElapsedMs(elapsedMs: Long): String? {
        val hardMinutes = HARD_LIMIT_MS / 60_000L
        return when {
            elapsedMs >= HARD_LIMIT_MS ->
                "Take has reached the $hardMinutes-minute limit — stop recording now."
            elapsedMs >= SOFT_LIMIT_MS -> {
                // Rounded up, so the last partial minute still reads as "1 min left".
                val minutesLeft = (HARD_LIMIT_MS - elapsedMs + 59_999L) / 60_000L
                "Long take — $minutesLeft min left before the $hardMinutes-minute limit."
            }
            else -> null
        }
    }
}
