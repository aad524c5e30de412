/*
 * Plays a mix of local stem files by creating one MediaPlayer per stem, setting its volume from a
 * decibel gain and starting it at its trim point once it is prepared. Each prepare or error
 * callback adds its player to a shared set, and when the set covers every stem a coroutine waits
 * for the latest computed end time, then stops the mix and fires the completion callback.
 */
package com.zalbefen.jamhero.jam.audio

import android.media.MediaPlayer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.math.pow

/**
 * Plays several local stem files at once, applying per-stem gain and trim, and stops once the
 * longest stem (including its sync offset) should have finished.
 */
class StemMixPlayer(private val scope: CoroutineScope) {

    /**
     * Owned here until stop stops and releases each player and empties the list.
     */
    private val players = mutableListOf<MediaPlayer>()
    private var stopJob: Job? = null
    private var onComplete: (() -> Unit)? = null

    var isPlaying: Boolean = false
        private set

    fun playMix(
        stems: List<MixStemConfig>,
        onComplete: () -> Unit = {},
    ) {
        stop()
        if (stems.isEmpty()) return
        this.onComplete = onComplete
        scope.launch {
            try {
                withContext(Dispatchers.Main) { startPlayers(stems) }
            } catch (e: Exception) {
                // Releases any players already created before startPlayers threw, then reports the
                // mix as finished.
                this@StemMixPlayer.stop()
                onComplete()
            }
        }
    }

    private fun startPlayers(stems: List<MixStemConfig>) {
        var maxEndMs = 0L
        // maxEndMs is only known once every player has reported its duration, so the stop is
        // scheduled when the last player is prepared (or has failed, so the mix still ends).
        val settled = mutableSetOf<MediaPlayer>()

        // Clamped to the player's 0..1 range: -6 dB gives about 0.5, but +6 dB gives about 2.0 and
        // is capped at 1.
        fun toVolume(db: Float): Float = dbToLinear(db).coerceIn(0f, 1f)

        for (stem in stems) {
            val mp = MediaPlayer()
            mp.setDataSource(stem.file.absolutePath)
            val volume = toVolume(stem.gainDb)
            mp.setVolume(volume, volume)
            mp.setOnPreparedListener { prepared ->
                val trimStart = stem.trimStartMs.coerceAtLeast(0)
                // The longest of the reported duration, the configured duration and 1000 ms.
                val knownDur = maxOf(prepared.duration, maxOf(stem.durationMs, 1000))
                // A trim end counts only if it is more than 500 ms after the trim start and before
                // the last 500 ms. With knownDur 10000 and trimStart 1000, an end of 9600 is
                // rejected and 10000 is used.
                val trimEnd = stem.trimEndMs?.takeIf { it > trimStart + 500 && it < knownDur - 500 }
                    ?: knownDur
                val playDur = (trimEnd - trimStart).coerceAtLeast(500)
                // Example: a sync offset of 2000 with playDur 8000 gives endAt 10000.
                val endAt = stem.syncOffsetMs + playDur
                if (endAt > maxEndMs) maxEndMs = endAt.toLong()
                if (trimStart > 0) {
                    prepared.seekTo(trimStart)
                }
                prepared.start()
                // The set ignores a player that reports twice, so each stem is counted once.
                if (settled.add(prepared) && settled.size == stems.size) scheduleStop(maxEndMs)
            }
            mp.setOnErrorListener { failed, _, _ ->
                if (settled.add(failed) && settled.size == stems.size) scheduleStop(maxEndMs)
                // Returning false lets MediaPlayer also call the completion listener, which does
                // nothing here.
                false
            }
            mp.setOnCompletionListener { }
            mp.prepareAsync()
            players.add(mp)
        }

        isPlaying = true
    }

    private fun scheduleStop(maxEndMs: Long) {
        stopJob = scope.launch {
            // Waits at least 1000 ms plus a 200 ms margin: a maxEndMs of 10000 waits 10200 ms.
            delay(maxOf(maxEndMs, 1000L) + 200L)
            // If the mix was stopped or replaced first, isPlaying is false and the callback is not
            // fired.
            if (isActive && isPlaying) {
                // stop() clears the callback, so keep it first
                val callback = onComplete
                stop()
                callback?.invoke()
            }
        }
    }

    fun stop() {
        stopJob?.cancel()
        stopJob = null
        players.forEach { p ->
            runCatching {
                if (p.isPlaying) p.stop()
                p.release()
            }
        }
        players.clear()
        isPlaying = false
        onComplete = null
    }

    private fun dbToLinear(db: Float): Float = 10.0.pow((db / 20f).toDouble()).toFloat()

    companion object {
        fun dbToLinearPublic(db: Float): Float = 10.0.pow((db / 20f).toDouble()).toFloat()
    }
}
