/*
 * Describes one listed track and tags whether it comes from the phone or the server.
 */
package com.zalbefen.jamhero.ui.jams

import com.zalbefen.jamhero.data.remote.JamTrackPayload

import java.io.File

/**
 * Only key, source and title are required; every other field defaults to null or false.
 */
data class SoundboothTrackItem(
    val key: String,
    val source: SoundboothTrackSource,
    val title: String,
    val subtitle: String? = null,
    val durationMs: Int? = null,
    val localFile: File? = null,
    val pendingUploadId: String? = null,
    val needsUpload: Boolean = false,
    val serverTrack: JamTrackPayload? = null,
    val isMaster: Boolean = false,
)
