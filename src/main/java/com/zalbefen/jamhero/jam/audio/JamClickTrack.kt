package com.zalbefen.jamhero.jam.audio

import android.media.AudioManager
import android.media.ToneGenerator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Metronome on the shared session clock: beats fall at epochMs + k * 60000 / bpm for every whole
 * k, so every device clicking the same epoch and tempo clicks together, count-in included.
 */
class JamClickTrack(private val scope: CoroutineScope) {

    private var job: Job? = null
    private var runningKey: Triple<Long, Int, String>? = null

    fun start(epochMs: Long, tempoBpm: Int, phase: String) {
        val key = Triple(epochMs, tempoBpm, phase)
        // Room polls call this every couple of seconds; restarting each time would drop beats.
        if (key == runningKey && job?.isActive == true) return
        stop()
        runningKey = key
        val intervalMs = 60_000L / tempoBpm.coerceIn(20, 300)
        // Default rather than Main, so UI work cannot push clicks off the beat.
        job = scope.launch(Dispatchers.Default) {
            val tone = runCatching { ToneGenerator(AudioManager.STREAM_MUSIC, 80) }.getOrNull()
                ?: return@launch
            try {
                while (isActive) {
                    val now = System.currentTimeMillis()
                    // floorDiv keeps the grid right before the epoch, where the offset is negative.
                    val beatIndex = Math.floorDiv(now - epochMs, intervalMs) + 1
                    val nextBeat = epochMs + beatIndex * intervalMs
                    delay(nextBeat - now)
                    tone.startTone(ToneGenerator.TONE_PROP_BEEP, 30)
                }
            } finally {
                tone.release()
            }
        }
    }

    fun stop() {
        job?.cancel()
        job = null
        runningKey = null
    }
}
