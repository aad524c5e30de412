package com.zalbefen.jamhero.jam.audio

import android.media.MediaMetadataRetriever
import java.io.File

/** Reads an audio file's length from its container metadata. */
object JamAudioDuration {

    /** Duration in ms, or 0 when the file is missing or reports no usable duration. */
    fun resolveMs(file: File): Int {
        if (!file.isFile) return 0
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(file.absolutePath)
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                ?.toLongOrNull()
                ?.coerceIn(0L, Int.MAX_VALUE.toLong())
                ?.toInt()
                ?: 0
        } catch (e: Exception) {
            // Unreadable or unsupported files count as unknown length rather than failing playback.
            0
        } finally {
            // The retriever holds native resources, so it is released on every path.
            runCatching { retriever.release() }
        }
    }
}
