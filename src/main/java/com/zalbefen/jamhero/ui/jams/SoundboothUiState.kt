/*
 * Immutable state for a soundbooth jam screen, holding loading and error text, the session
 * payload, local and server tracks, trim bounds, playback progress and an export URL. The
 * data-class copy function lets a new state be made with only changed fields.
 */
package com.zalbefen.jamhero.ui.jams

import com.zalbefen.jamhero.data.remote.JamRoomPayload

/**
 * Defaults describe the state before anything arrives: isLoading is true, lists are empty, keys
 * are null and times are zero.
 */
data class SoundboothUiState(
    val isLoading: Boolean = true,
    val error: String? = null,
    val serverError: String? = null,
    val message: String? = null,
    val session: JamRoomPayload? = null,
    val isConductor: Boolean = false,
    val localTracks: List<SoundboothTrackItem> = emptyList(),
    val serverTracks: List<SoundboothTrackItem> = emptyList(),
    val publishedMaster: SoundboothTrackItem? = null,
    val selectedTrackKey: String? = null,
    val selectedTrackDurationMs: Int = 0,
    val trimDurationLoading: Boolean = false,
    val trimStartMs: Float = 0f,
    val trimEndMs: Float = 0f,
    val playingTrackKey: String? = null,
    val playbackLoadingTrackKey: String? = null,
    val playbackPositionMs: Int = 0,
    val playbackDurationMs: Int = 0,
    val playbackWaveform: List<Float> = emptyList(),
    val playbackPaused: Boolean = false,
    val activePlayback: SoundboothTrackItem? = null,
    val busy: Boolean = false,
    val exportUrl: String? = null,
    val currentUserId: Int = 0,
    val trackSyncNote: String? = null,
    val mixPreviewPlaying: Boolean = false,
) {
    /**
     * Recounted from localTracks on every read and kept out of equals and copy, since it is
     * declared in the body. For example, three local tracks with two needing upload give 2.
     */
    val pendingUploadCount: Int
        get() = localTracks.count { it.needsUpload }
}
