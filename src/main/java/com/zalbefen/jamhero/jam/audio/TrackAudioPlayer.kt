/*
 * Downloads tracks into a cache directory and plays one track at a time, optionally limited to a
 * start-to-end window. TrackAudioPlayer keeps one MediaPlayer, the window (start, end limit and
 * full duration) and the two callbacks as shared state. playFile and playUrl stop the current
 * track and build a new player on the main thread. Once prepared, it seeks, starts and begins an
 * 80 ms polling loop that reports the position and ends playback at the window's end. At the
 * window end, on completion and on error, stop clears the shared state before the completion
 * callback runs.
 */
package com.zalbefen.jamhero.jam.audio

import android.content.Context
import android.media.MediaPlayer
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request

/**
 * Downloads a track into the app cache, reusing an existing non-empty copy.
 */
suspend fun downloadTrackToCache(
    context: Context,
    url: String,
    filename: String,
    authToken: String? = null,
): File {
    val dir = File(context.cacheDir, "soundbooth").apply { mkdirs() }
    val out = File(dir, filename)
    // Any non-empty file with this name is returned as is, with no download.
    if (out.exists() && out.length() > 0) return out

    val client = OkHttpClient.Builder()
        .protocols(listOf(Protocol.HTTP_1_1))
        .build()

    val request = Request.Builder()
        .url(url)
        .apply {
            // The bearer header is added only when a non-blank token is given.
            if (!authToken.isNullOrBlank()) addHeader("Authorization", "Bearer $authToken")
        }
        .build()

    // execute blocks, so the call runs on the IO dispatcher.
    withContext(Dispatchers.IO) {
        client.newCall(request).execute().use { resp ->
            if (!resp.isSuccessful) {
                // A non-success status throws before the output file is opened, so no new file is
                // written.
                error("Download failed (${resp.code})")
            }
            val body = resp.body ?: error("Empty download")
            // A copy cut short is deleted, so a partial file is never reused as the cached copy.
            runCatching {
                body.byteStream().use { input ->
                    FileOutputStream(out).use { output -> input.copyTo(output) }
                }
            }.onFailure { out.delete(); throw it }
        }
    }
    return out
}

/** Plays a local audio file or a URL, optionally limited to a section. */
class TrackAudioPlayer(private val scope: CoroutineScope) {

    private var player: MediaPlayer? = null
    private var stopJob: Job? = null

    private var positionJob: Job? = null
    private var onPositionCallback: ((Int, Int) -> Unit)? = null
    private var onCompleteCallback: (() -> Unit)? = null
    /**
     * The window fields are read by seekTo and the polling loop, set by startPlayer and reset by
     * stop.
     */
    private var playbackStartMs = 0
    private var fullDurationMs = 0
    private var endMsLimit: Int? = null
    /**
     * Lets the polling loop and seekTo tell a paused track apart from one that has ended.
     */
    var isPaused = false
        private set

    val isPlaying: Boolean get() = player?.isPlaying == true

    fun playFile(
        file: File,
        startMs: Int = 0,
        endMs: Int? = null,
        knownFullDurationMs: Int? = null,
        onPosition: (currentMs: Int, totalMs: Int) -> Unit = { _, _ -> },
        onComplete: () -> Unit = {},
    ) {
        stop()
        scope.launch {
            try {
                withContext(Dispatchers.Main) {
                    startPlayer(
                        source = file.absolutePath,
                        startMs = startMs,
                        endMs = endMs,
                        knownFullDurationMs = knownFullDurationMs ?: JamAudioDuration.resolveMs(file),
                        onPosition = onPosition,
                        onComplete = onComplete,
                    )
                }
            } catch (e: Exception) {
                onComplete()
            }
        }
    }

    fun playUrl(url: String, onComplete: () -> Unit = {}) {
        stop()
        scope.launch {
            try {
                withContext(Dispatchers.Main) {
                    startPlayer(
                        source = url,
                        startMs = 0,
                        endMs = null,
                        knownFullDurationMs = 60_000,
                        onPosition = { _, _ -> },
                        onComplete = onComplete,
                    )
                }
            } catch (e: Exception) {
                onComplete()
            }
        }
    }

    private fun startPlayer(
        source: String,
        startMs: Int,
        endMs: Int?,
        knownFullDurationMs: Int,
        onPosition: (Int, Int) -> Unit,
        onComplete: () -> Unit,
    ) {
        val mp = MediaPlayer()
        player = mp
        onCompleteCallback = onComplete
        onPositionCallback = onPosition
        // A known duration below 1000 ms is raised to 1000.
        val fullMs = knownFullDurationMs.coerceAtLeast(1000)
        // The end is kept only if it is after the start and more than 500 ms before fullMs. With
        // start 0 and fullMs 10000, 9400 is kept, but 9600 becomes null and the track plays to its
        // natural end.
        val effectiveEnd = endMs?.takeIf { it in (startMs + 1) until (fullMs - 500) }
        playbackStartMs = startMs.coerceAtLeast(0)
        fullDurationMs = fullMs
        endMsLimit = effectiveEnd
        isPaused = false
        mp.setDataSource(source)
        mp.setOnPreparedListener {
            val totalMs = maxOf(it.duration.coerceAtLeast(0), fullMs)
            if (startMs > 0) {
                it.seekTo(startMs.coerceAtMost(totalMs))
            }
            it.start()
            // Reports the first position right away instead of waiting for the first poll.
            onPosition(it.currentPosition, totalMs)
            startPositionPolling(fullMs)
        }
        mp.setOnCompletionListener {
            val limit = effectiveEnd ?: fullMs
            val pos = it.currentPosition
            // Completion reported well before the expected end: continue from the current position.
            if (pos + 2000 < limit) {
                // With a limit of 10000, a completion at 7000 restarts (7000 + 2000 < 10000),
                // while one at 8500 ends playback.
                runCatching {
                    it.seekTo(pos.coerceAtLeast(0))
                    it.start()
                    startPositionPolling(fullMs)
                }.onFailure {
                    stop()
                    onComplete()
                }
            } else {
                stop()
                onComplete()
            }
        }
        mp.setOnErrorListener { _, _, _ ->
            stop()
            onComplete()
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener.
            true
        }
        mp.prepareAsync()
    }

    private fun startPositionPolling(fullMs: Int) {
        positionJob?.cancel()
        positionJob = scope.launch {
            while (isActive) {
                // Ends the loop once stop has cleared the player.
                val mp = player ?: break
                val pos = mp.currentPosition
                val total = maxOf(mp.duration.coerceAtLeast(1), fullMs)
                // A paused track still reports its position, so listeners keep showing where it
                // stopped.
                if (mp.isPlaying || isPaused) {
                    onPositionCallback?.invoke(pos, total)
                }
                if (!isPaused && mp.isPlaying) {
                    val endMs = endMsLimit
                    if (endMs != null && pos >= endMs) {
                        // Read before stop, because stop clears the callback.
                        val callback = onCompleteCallback
                        stop()
                        callback?.invoke()
                        break
                    }
                }
                // At 80 ms between polls, playback can run past the end limit by up to about one
                // interval.
                delay(80)
            }
        }
    }

    fun seekTo(positionMs: Int) {
        val mp = player ?: return
        val limit = endMsLimit ?: fullDurationMs.coerceAtLeast(mp.duration)
        // Clamped to the window: with a start of 5000 and a limit of 20000, a request for 2000
        // seeks to 5000. The inner coerce keeps the range valid if the limit falls below the
        // start.
        val target = positionMs.coerceIn(playbackStartMs, limit.coerceAtLeast(playbackStartMs))
        runCatching { mp.seekTo(target) }
        val total = maxOf(mp.duration.coerceAtLeast(1), fullDurationMs)
        onPositionCallback?.invoke(target, total)
        // Restarts a player that has stopped on its own but was not paused by the user.
        if (!isPaused && !mp.isPlaying) {
            runCatching { mp.start() }
        }
        // Restarts polling if the loop has already exited.
        if (positionJob?.isActive != true) {
            startPositionPolling(fullDurationMs)
        }
    }

    fun pause() {
        val mp = player ?: return
        // Only a playing track is marked paused, so calling this before preparation leaves
        // isPaused false.
        if (mp.isPlaying) {
            mp.pause()
            isPaused = true
        }
    }

    fun resume() {
        val mp = player ?: return
        if (isPaused) {
            mp.start()
            isPaused = false
            // startPositionPolling cancels any existing loop first, so only one loop runs.
            startPositionPolling(fullDurationMs)
        }
    }

    fun togglePause() {
        if (isPaused) resume() else pause()
    }

    val currentPositionMs: Int
        get() = runCatching { player?.currentPosition ?: 0 }.getOrDefault(0)

    val durationMs: Int
        get() = runCatching { player?.duration ?: 0 }.getOrDefault(0)

    fun stop() {
        stopJob?.cancel()
        stopJob = null
        positionJob?.cancel()
        positionJob = null
        endMsLimit = null
        playbackStartMs = 0
        fullDurationMs = 0
        onCompleteCallback = null
        onPositionCallback = null
        isPaused = false
        runCatching {
            player?.stop()
            player?.release()
        }
        // The reference is cleared even if stopping or releasing threw.
        player = null
    }
}
