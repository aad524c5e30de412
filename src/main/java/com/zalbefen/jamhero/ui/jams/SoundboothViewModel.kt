package com.zalbefen.jamhero.ui.jams

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.zalbefen.jamhero.JamHeroApp
import com.zalbefen.jamhero.data.remote.JamTrackPayload
import com.zalbefen.jamhero.jam.audio.JamAudioDuration
import com.zalbefen.jamhero.jam.audio.MixStemConfig
import com.zalbefen.jamhero.jam.audio.PendingJamTrackUpload
import com.zalbefen.jamhero.jam.audio.StemMixPlayer
import com.zalbefen.jamhero.jam.audio.TrackAudioPlayer
import com.zalbefen.jamhero.jam.audio.downloadTrackToCache
import java.io.File
import kotlin.math.roundToInt
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The session's Soundbooth: the takes still on this phone and the tracks on the server, with
 * playback, trim, gain/mute/solo, rename and delete, a preview of the mix, uploading the phone's
 * takes, publishing the session mix and exporting the session.
 */
class SoundboothViewModel(
    app: Application,
    private val sessionId: Int,
) : AndroidViewModel(app) {
    private val appContext = app.applicationContext
    private val repo = (app as JamHeroApp).musicianRepository
    private val uploadQueue = repo.jamUploadQueue
    private val trackPlayer = TrackAudioPlayer(viewModelScope)
    private val mixPlayer = StemMixPlayer(viewModelScope)

    internal val _uiState = MutableStateFlow(SoundboothUiState())
    val uiState: StateFlow<SoundboothUiState> = _uiState.asStateFlow()

    fun load() {
        viewModelScope.launch {
            _uiState.update {
                it.copy(isLoading = true, error = null, serverError = null, currentUserId = repo.currentUserId())
            }
            val localTracks = withContext(Dispatchers.IO) { loadPhoneTakes() }
            // The phone's takes are shown even when the server can't be reached, so they can still
            // be played, renamed or deleted.
            runCatching { repo.jamSessionArchive(sessionId) }
                .onSuccess { archive ->
                    val items = (archive.serverTracks ?: archive.tracks.orEmpty())
                        .filter { it.statusOnly != true && !it.url.isNullOrBlank() }
                        .map(::serverItem)
                    _uiState.update {
                        it.copy(
                            isLoading = false,
                            session = archive.session,
                            isConductor = archive.session?.isConductor == true,
                            localTracks = localTracks,
                            serverTracks = items.filterNot { item -> item.isMaster },
                            publishedMaster = items.firstOrNull { item -> item.isMaster },
                            exportUrl = archive.downloadUrl?.takeIf { url -> url.isNotBlank() }?.let(repo::resolveMediaUrl),
                            trackSyncNote = archive.trackRepairMessage,
                        )
                    }
                    // Tracks the server sent without a length are measured from their files.
                    val needsProbe = items.filter { it.durationMs == null }
                    if (needsProbe.isNotEmpty()) ServerTrackDurationEnricher(needsProbe, this@SoundboothViewModel)()
                }
                .onFailure { e ->
                    _uiState.update {
                        it.copy(isLoading = false, localTracks = localTracks, serverError = e.message ?: "Could not load the session's tracks")
                    }
                }
        }
    }

    private fun loadPhoneTakes(): List<SoundboothTrackItem> {
        // Takes whose queue row was lost are put back in the queue first.
        runCatching { repo.recoverJamTrackOrphans() }
        return repo.listPendingJamUploads(sessionId).mapIndexed { index, entry ->
            val duration = entry.durationMs.takeIf { it > 0 } ?: JamAudioDuration.resolveMs(entry.file())
            SoundboothTrackItem(
                key = "phone:${entry.id}",
                source = SoundboothTrackSource.PHONE,
                title = entry.takeLabel?.takeIf { it.isNotBlank() } ?: "Phone take ${index + 1}",
                subtitle = entry.lastError ?: "On this phone, not uploaded",
                durationMs = duration.takeIf { it > 0 },
                localFile = entry.file(),
                pendingUploadId = entry.id,
                needsUpload = true,
            )
        }
    }

    private fun serverItem(track: JamTrackPayload): SoundboothTrackItem {
        val master = track.trackKind == "master"
        return SoundboothTrackItem(
            key = "server:${track.id}",
            source = SoundboothTrackSource.SERVER,
            title = if (master) {
                "Session mix"
            } else {
                listOfNotNull(track.nickname, track.takeLabel).joinToString(" · ").ifBlank { "Track ${track.id}" }
            },
            subtitle = track.instrumentLabel,
            durationMs = track.durationMs?.takeIf { it > 0 },
            serverTrack = track.copy(url = track.url?.let(repo::resolveMediaUrl)),
            isMaster = master,
        )
    }

    /** The track's audio as a local file: a phone take's own file, or a server track's cached copy. */
    private suspend fun fileFor(item: SoundboothTrackItem): File {
        item.localFile?.let { return it }
        val track = item.serverTrack ?: error("Track has no audio")
        val url = track.url ?: error("Track has no audio")
        // The server's file name is part of the cache name, so a replaced file is downloaded anew.
        val name = "jam_${sessionId}_${track.id}_" + url.substringAfterLast('/').replace(Regex("[^A-Za-z0-9._-]"), "_")
        return downloadTrackToCache(appContext, url, name, repo.authTokenSync())
    }

    internal suspend fun resolveServerTrackDurationMs(item: SoundboothTrackItem): Int {
        val file = fileFor(item)
        return withContext(Dispatchers.IO) { JamAudioDuration.resolveMs(file) }
    }

    internal fun withDuration(item: SoundboothTrackItem, ms: Int): SoundboothTrackItem =
        item.copy(durationMs = ms, serverTrack = item.serverTrack?.copy(durationMs = ms))

    /** Puts a changed server track in place, keeping the length measured for it. */
    private fun replaceServerTrack(track: JamTrackPayload) {
        fun replace(item: SoundboothTrackItem): SoundboothTrackItem =
            if (item.serverTrack?.id != track.id) {
                item
            } else {
                serverItem(track).let { fresh -> fresh.copy(durationMs = fresh.durationMs ?: item.durationMs) }
            }
        _uiState.update { state ->
            state.copy(
                serverTracks = state.serverTracks.map(::replace),
                publishedMaster = state.publishedMaster?.let(::replace),
                activePlayback = state.activePlayback?.let(::replace),
            )
        }
    }

    // ── Playback ────────────────────────────────────────────────────────────

    /** Plays [item] (its trimmed section, for server tracks), or pauses/resumes it if it is playing. */
    fun togglePlayback(item: SoundboothTrackItem) {
        if (_uiState.value.playingTrackKey == item.key) {
            trackPlayer.togglePause()
            _uiState.update { it.copy(playbackPaused = trackPlayer.isPaused) }
            return
        }
        stopMixPreview()
        viewModelScope.launch {
            _uiState.update { it.copy(playbackLoadingTrackKey = item.key, error = null) }
            val file = try {
                fileFor(item)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _uiState.update { it.copy(playbackLoadingTrackKey = null, error = "Could not load the track: ${e.message}") }
                return@launch
            }
            val start = item.serverTrack?.trimStartMs ?: 0
            _uiState.update {
                it.copy(
                    playbackLoadingTrackKey = null,
                    playingTrackKey = item.key,
                    activePlayback = item,
                    playbackPaused = false,
                    playbackPositionMs = start,
                    playbackDurationMs = item.durationMs ?: 0,
                )
            }
            trackPlayer.playFile(
                file = file,
                startMs = start,
                endMs = item.serverTrack?.trimEndMs,
                knownFullDurationMs = item.durationMs,
                onPosition = { position, total ->
                    _uiState.update {
                        if (it.playingTrackKey == item.key) it.copy(playbackPositionMs = position, playbackDurationMs = total) else it
                    }
                },
                onComplete = {
                    _uiState.update { if (it.playingTrackKey == item.key) it.withoutPlayback() else it }
                },
            )
        }
    }

    fun seekPlayback(positionMs: Int) {
        trackPlayer.seekTo(positionMs)
    }

    fun stopPlayback() {
        trackPlayer.stop()
        _uiState.update { it.withoutPlayback() }
    }

    private fun SoundboothUiState.withoutPlayback() = copy(
        playingTrackKey = null,
        playbackLoadingTrackKey = null,
        activePlayback = null,
        playbackPaused = false,
        playbackPositionMs = 0,
        playbackDurationMs = 0,
        playbackWaveform = emptyList(),
    )

    // ── Trim ────────────────────────────────────────────────────────────────

    /** Opens the trim editor on a server track, or closes it when the track is already open. */
    fun selectTrack(item: SoundboothTrackItem) {
        val track = item.serverTrack ?: return
        if (_uiState.value.selectedTrackKey == item.key) {
            _uiState.update { it.copy(selectedTrackKey = null) }
            return
        }
        val duration = item.durationMs ?: 0
        _uiState.update {
            it.copy(
                selectedTrackKey = item.key,
                selectedTrackDurationMs = duration,
                trimStartMs = (track.trimStartMs ?: 0).toFloat(),
                trimEndMs = (track.trimEndMs ?: duration).toFloat(),
                trimDurationLoading = duration <= 0,
            )
        }
        if (duration > 0) return
        viewModelScope.launch {
            val ms = runCatching { resolveServerTrackDurationMs(item) }.getOrDefault(0)
            _uiState.update {
                if (it.selectedTrackKey != item.key) {
                    it
                } else {
                    it.copy(
                        selectedTrackDurationMs = ms,
                        trimEndMs = (track.trimEndMs ?: ms).toFloat(),
                        trimDurationLoading = false,
                        error = if (ms <= 0) "Could not read the track's length" else it.error,
                    )
                }
            }
        }
    }

    fun setTrim(startMs: Float, endMs: Float) {
        val max = _uiState.value.selectedTrackDurationMs.toFloat().coerceAtLeast(0f)
        _uiState.update {
            it.copy(trimStartMs = startMs.coerceIn(0f, max), trimEndMs = endMs.coerceIn(0f, max))
        }
    }

    fun saveTrim() {
        val state = _uiState.value
        val track = state.serverTracks.plus(listOfNotNull(state.publishedMaster))
            .firstOrNull { it.key == state.selectedTrackKey }?.serverTrack ?: return
        val start = state.trimStartMs.roundToInt()
        val end = state.trimEndMs.roundToInt()
        if (end <= start) {
            _uiState.update { it.copy(error = "The trim end must come after its start") }
            return
        }
        runBusy("Trim saved") {
            replaceServerTrack(repo.jamUpdateTrackTrim(sessionId, track.id, start, end))
        }
    }

    // ── Mix settings ────────────────────────────────────────────────────────

    fun setTrackGain(item: SoundboothTrackItem, gainDb: Float) = updateMix(item, gainDb = gainDb)

    fun toggleMute(item: SoundboothTrackItem) = updateMix(item, muted = item.serverTrack?.mixMuted != true)

    fun toggleSolo(item: SoundboothTrackItem) = updateMix(item, solo = item.serverTrack?.mixSolo != true)

    /** Shows the change at once and puts the track back as it was if the server refuses it. */
    private fun updateMix(item: SoundboothTrackItem, gainDb: Float? = null, muted: Boolean? = null, solo: Boolean? = null) {
        val track = item.serverTrack ?: return
        replaceServerTrack(
            track.copy(
                mixGainDb = gainDb ?: track.mixGainDb,
                mixMuted = muted ?: track.mixMuted,
                mixSolo = solo ?: track.mixSolo,
            ),
        )
        viewModelScope.launch {
            runCatching { repo.jamUpdateTrackMix(sessionId, track.id, gainDb, muted, solo) }
                .onSuccess { _uiState.update { it.copy(exportUrl = null) } }
                .onFailure { e ->
                    replaceServerTrack(track)
                    _uiState.update { it.copy(error = e.message) }
                }
        }
    }

    // ── Rename and delete ───────────────────────────────────────────────────

    /** A phone take's name is kept in its queue row and sent with its upload. */
    fun renameTrack(item: SoundboothTrackItem, label: String) {
        val name = label.trim()
        if (name.isEmpty()) {
            _uiState.update { it.copy(error = "Enter a name for the take") }
            return
        }
        val pendingId = item.pendingUploadId
        if (pendingId != null) {
            uploadQueue.findById(pendingId)?.let { uploadQueue.update(it.copy(takeLabel = name.take(80))) }
            reloadPhoneTakes()
            return
        }
        val track = item.serverTrack ?: return
        runBusy("Renamed") {
            replaceServerTrack(repo.jamUpdateTrackTakeLabel(sessionId, track.id, name))
        }
    }

    fun deleteTrack(item: SoundboothTrackItem) {
        if (_uiState.value.playingTrackKey == item.key) stopPlayback()
        val pendingId = item.pendingUploadId
        if (pendingId != null) {
            uploadQueue.removeAndDeleteFile(pendingId)
            reloadPhoneTakes()
            return
        }
        val track = item.serverTrack ?: return
        runBusy("Track deleted") {
            repo.jamDeleteTrack(sessionId, track.id)
            _uiState.update { state ->
                state.copy(
                    serverTracks = state.serverTracks.filterNot { it.key == item.key },
                    publishedMaster = state.publishedMaster?.takeIf { it.key != item.key },
                    selectedTrackKey = state.selectedTrackKey?.takeIf { it != item.key },
                    exportUrl = null,
                )
            }
        }
    }

    private fun reloadPhoneTakes() {
        viewModelScope.launch {
            val localTracks = withContext(Dispatchers.IO) { loadPhoneTakes() }
            _uiState.update { it.copy(localTracks = localTracks) }
        }
    }

    // ── Mix preview ─────────────────────────────────────────────────────────

    /**
     * Plays every audible stem together, as the mix settings say (gain, trim, offset, mute, solo),
     * with the phone's takes at their offsets; stops the preview when it is playing.
     */
    fun toggleMixPreview() {
        if (_uiState.value.mixPreviewPlaying) {
            stopMixPreview()
            return
        }
        stopPlayback()
        runBusy(null) {
            val state = _uiState.value
            val soloed = state.serverTracks.any { it.serverTrack?.mixSolo == true }
            val stems = state.serverTracks.filter { item ->
                val track = item.serverTrack ?: return@filter false
                track.mixMuted != true && (!soloed || track.mixSolo == true)
            }.map { item ->
                val track = item.serverTrack!!
                MixStemConfig(
                    file = fileFor(item),
                    gainDb = track.mixGainDb ?: 0f,
                    trimStartMs = track.trimStartMs ?: 0,
                    trimEndMs = track.trimEndMs,
                    durationMs = item.durationMs ?: 0,
                    syncOffsetMs = track.syncOffsetMs ?: 0,
                )
            }
            // A solo on the server leaves the phone's takes out too.
            val phoneTakes = if (soloed) {
                emptyList()
            } else {
                state.localTracks.mapNotNull { item ->
                    val file = item.localFile ?: return@mapNotNull null
                    val entry = item.pendingUploadId?.let(uploadQueue::findById)
                    MixStemConfig(file = file, durationMs = item.durationMs ?: 0, syncOffsetMs = entry?.syncOffsetMs ?: 0)
                }
            }
            val mix = stems + phoneTakes
            if (mix.isEmpty()) {
                _uiState.update { it.copy(message = "Nothing to play: every track is muted or there are none yet") }
                return@runBusy
            }
            _uiState.update { it.copy(mixPreviewPlaying = true) }
            mixPlayer.playMix(mix) { _uiState.update { it.copy(mixPreviewPlaying = false) } }
        }
    }

    fun stopMixPreview() {
        mixPlayer.stop()
        _uiState.update { it.copy(mixPreviewPlaying = false) }
    }

    // ── Upload, publish, export ─────────────────────────────────────────────

    /** Uploads every take on this phone as a stem; a failed take stays queued with its error. */
    fun uploadPhoneTakes() {
        if (_uiState.value.busy) return
        if (_uiState.value.activePlayback?.source == SoundboothTrackSource.PHONE) stopPlayback()
        viewModelScope.launch {
            val entries = repo.listPendingJamUploads(sessionId)
            if (entries.isEmpty()) return@launch
            _uiState.update { it.copy(busy = true, error = null, message = "Uploading ${entries.size} take(s)…") }
            var uploaded = 0
            var failure: String? = null
            entries.forEachIndexed { index, entry ->
                try {
                    uploadTake(entry) { attempt, max ->
                        _uiState.update {
                            it.copy(message = "Uploading take ${index + 1}/${entries.size} (attempt $attempt/$max)…")
                        }
                    }
                    uploadQueue.removeAndDeleteFile(entry.id)
                    uploaded++
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    val error = e.message ?: "Upload failed"
                    uploadQueue.update(entry.copy(lastError = error, attemptCount = entry.attemptCount + 1))
                    failure = error
                }
            }
            _uiState.update {
                it.copy(
                    busy = false,
                    message = "$uploaded of ${entries.size} take(s) uploaded",
                    error = failure?.let { error -> "Upload failed — $error" },
                )
            }
            load()
        }
    }

    private suspend fun uploadTake(entry: PendingJamTrackUpload, onAttempt: (Int, Int) -> Unit) {
        val file = entry.file()
        val duration = entry.durationMs.takeIf { it > 0 } ?: withContext(Dispatchers.IO) { JamAudioDuration.resolveMs(file) }
        repo.uploadJamTrack(
            sessionId = sessionId,
            file = file,
            durationMs = duration,
            syncOffsetMs = entry.syncOffsetMs,
            trackKind = "stem",
            takeLabel = entry.takeLabel.orEmpty(),
            maxAttempts = 2,
            onAttempt = onAttempt,
        )
    }

    /** Publishes [item]'s audio as the session mix everyone can hear (conductor only). */
    fun publishMaster(item: SoundboothTrackItem) {
        if (!_uiState.value.isConductor) return
        runBusy("Session mix published") {
            val file = fileFor(item)
            val duration = item.durationMs ?: withContext(Dispatchers.IO) { JamAudioDuration.resolveMs(file) }
            repo.jamPublishMasterMix(sessionId, file, duration)
            load()
        }
    }

    fun exportSession() {
        runBusy("Export ready") {
            val url = repo.jamExportSession(sessionId)
            _uiState.update { it.copy(exportUrl = repo.resolveMediaUrl(url)) }
        }
    }

    /** Runs a server step with busy set; its failure becomes the error, its success [doneMessage]. */
    private fun runBusy(doneMessage: String?, block: suspend () -> Unit) {
        viewModelScope.launch {
            _uiState.update { it.copy(busy = true, error = null, message = null) }
            try {
                block()
                _uiState.update { it.copy(busy = false, message = doneMessage ?: it.message) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _uiState.update { it.copy(busy = false, error = e.message ?: "Something went wrong") }
            }
        }
    }

    override fun onCleared() {
        trackPlayer.stop()
        mixPlayer.stop()
        super.onCleared()
    }
}
