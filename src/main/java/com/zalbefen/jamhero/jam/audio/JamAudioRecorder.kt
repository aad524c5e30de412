package com.zalbefen.jamhero.jam.audio

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import android.os.SystemClock
import java.io.File

/** A finished take: the recorded file and how long the recorder ran. */
data class JamRecordingResult(
    val file: File,
    val durationMs: Int,
)

/**
 * Records one microphone take at a time into the session's track directory and queues it for
 * upload when it stops.
 */
class JamAudioRecorder(
    private val context: Context,
    private val queue: JamTrackUploadQueue,
) {
    private var recorder: MediaRecorder? = null
    private var outputFile: File? = null
    private var sessionId = 0
    private var syncOffsetMs = 0
    private var startedAtMs = 0L

    fun isRecording(): Boolean = recorder != null

    /**
     * Starts a take placed [syncOffsetMs] into the session (the overdub start); a no-op while one
     * is already running. Throws if the mic cannot start.
     */
    fun start(sessionId: Int, userId: Int, syncOffsetMs: Int = 0) {
        if (recorder != null) return
        val name = "track_${userId}_${System.currentTimeMillis()}.m4a"
        val file = File(queue.trackDir(sessionId), name)
        // The file is created up front, as MediaRecorder does on a device when it opens the output,
        // so the queued entry points at an existing file even where nothing writes audio into it
        // (e.g. Robolectric's ShadowMediaRecorder).
        file.createNewFile()
        val mr = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            MediaRecorder(context)
        } else {
            @Suppress("DEPRECATION")
            MediaRecorder()
        }
        try {
            mr.setAudioSource(MediaRecorder.AudioSource.MIC)
            mr.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            mr.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            mr.setAudioSamplingRate(44_100)
            mr.setAudioEncodingBitRate(128_000)
            mr.setOutputFile(file.absolutePath)
            mr.prepare()
            mr.start()
        } catch (e: Exception) {
            // A failed start leaves no half-made take behind for orphan recovery to pick up.
            runCatching { mr.release() }
            file.delete()
            throw e
        }
        recorder = mr
        outputFile = file
        this.sessionId = sessionId
        this.syncOffsetMs = syncOffsetMs
        startedAtMs = SystemClock.elapsedRealtime()
    }

    /**
     * Stops the take, queues it for upload and returns it; null when nothing was recording or the
     * recorder produced no valid take.
     */
    fun stop(): JamRecordingResult? {
        val mr = recorder ?: return null
        val file = outputFile ?: return null
        recorder = null
        outputFile = null
        val durationMs = (SystemClock.elapsedRealtime() - startedAtMs)
            .coerceIn(0L, Int.MAX_VALUE.toLong())
            .toInt()
        // MediaRecorder.stop() throws when no audio was captured (e.g. stopped right after start);
        // such a file is unplayable, so it is deleted rather than queued.
        val stopped = runCatching { mr.stop() }.isSuccess
        runCatching { mr.release() }
        if (!stopped) {
            file.delete()
            return null
        }
        queue.enqueue(
            PendingJamTrackUpload(
                sessionId = sessionId,
                filePath = file.absolutePath,
                durationMs = durationMs,
                syncOffsetMs = syncOffsetMs,
            ),
        )
        return JamRecordingResult(file = file, durationMs = durationMs)
    }

    /** Peak input level since the last call, scaled to 0..1; 0 when not recording. */
    fun normalizedAmplitude(): Float {
        val mr = recorder ?: return 0f
        val peak = runCatching { mr.maxAmplitude }.getOrDefault(0)
        return (peak / 32767f).coerceIn(0f, 1f)
    }
}
