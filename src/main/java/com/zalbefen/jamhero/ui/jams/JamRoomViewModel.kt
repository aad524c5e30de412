/*
 * Drives one jam session screen: it polls the server's room state every two seconds, folds it into
 * a single StateFlow of JamRoomUiState, and reacts to the room's recording phase by scheduling,
 * starting and stopping on-device takes, the click track and local Wi-Fi sync. start() begins
 * polling and stopSession(), which onCleared also runs, cancels every job and stops the device
 * resources. The screenActive flag, set by those two calls, keeps poll errors, sync packets and
 * hotspot callbacks from updating the screen after it is left. Finished takes wait in the
 * repository's upload queue, and a single upload job sends them one at a time. Conductor actions
 * are checked against the last polled room's canConduct flag, and each successful action triggers
 * an immediate refresh.
 */
package com.zalbefen.jamhero.ui.jams

import android.Manifest
import android.app.Application
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.zalbefen.jamhero.JamHeroApp
import com.zalbefen.jamhero.data.remote.JamRoomPayload
import com.zalbefen.jamhero.data.remote.JamTrackPayload
import com.zalbefen.jamhero.jam.audio.JamAudioRecorder
import com.zalbefen.jamhero.jam.audio.JamClickTrack
import com.zalbefen.jamhero.jam.audio.PendingJamTrackUpload
import com.zalbefen.jamhero.jam.local.ConductorHotspotManager
import com.zalbefen.jamhero.jam.local.JamLocalSync
import java.io.File
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class JamRoomViewModel(
    app: Application,
    internal val sessionId: Int,
) : AndroidViewModel(app) {
    private val appContext = app.applicationContext
    /**
     * The Application passed in must be a JamHeroApp, or these casts throw ClassCastException
     * while the view model is being built.
     */
    private val repo = (app as JamHeroApp).musicianRepository
    internal val clientLog = (app as JamHeroApp).clientLogManager
    /**
     * The upload queue belongs to the repository, so takes queued here outlive this view model.
     * The recorder is handed the same queue.
     */
    private val uploadQueue = repo.jamUploadQueue
    private val recorder = JamAudioRecorder(appContext, uploadQueue)
    private val clickTrack = JamClickTrack(viewModelScope)
    private val hotspot = ConductorHotspotManager(appContext)

    private val broadcaster = JamLocalSync.Broadcaster(viewModelScope)
    /**
     * Packets are dropped while the screen is inactive or when they name another session. Accepted
     * ones are handled in a fresh coroutine, so the listener's callback never waits on room
     * updates.
     */
    private val listener = JamLocalSync.Listener(viewModelScope) { packet ->
        if (screenActive && packet.sessionId == sessionId) {
            viewModelScope.launch { applyRemoteSyncPacket(packet) }
        }
    }

    private var pollJob: Job? = null
    private var recordJob: Job? = null
    private var levelJob: Job? = null
    private var elapsedJob: Job? = null
    /**
     * Holds the file from the most recent stop. stopLocalRecording keeps it non-null until a
     * successful upload of that same path clears it.
     */
    private var pendingFile: File? = null
    private var pendingDurationMs: Int = 0
    /**
     * Tracks whether listener.start() is in effect, so repeated polls do not start or stop the
     * listener twice.
     */
    private var localListenerActive = false
    /**
     * Fingerprint of the last packet handed to the broadcaster. broadcastLocal uses it to skip
     * restarts when nothing relevant changed.
     */
    private var lastBroadcastKey: String? = null

    internal val _uiState = MutableStateFlow(JamRoomUiState())
    val uiState: StateFlow<JamRoomUiState> = _uiState.asStateFlow()

    /**
     * Epoch of the countdown already scheduled. Both the poll path and applySyncPacket check it,
     * so the same epoch arriving from the server and from a local packet schedules recording only
     * once.
     */
    private var lastSyncEpoch: Long? = null
    /**
     * Set by start() and cleared by stopSession(). Loops, callbacks and error handlers check it
     * before touching state after the screen is gone.
     */
    internal var screenActive = false
    private var uploadJob: Job? = null

    // If anything escapes a suspend boundary inside this VM's coroutines,
    // it lands here and is logged (and shown) instead of force-closing.
    private val roomExceptionHandler = JamRoomViewModelExceptionHandler(this)

    init {
        clientLog.breadcrumb("jam_room_vm_created", mapOf("session_id" to sessionId))
    }

    fun start() {
        screenActive = true
        clientLog.breadcrumb("jam_room_enter", mapOf("session_id" to sessionId))
        // Leftover takes are recovered first, and a failure there is swallowed, so the
        // pending-upload list is still refreshed afterwards.
        viewModelScope.launch(roomExceptionHandler) {
            runCatching { repo.recoverJamTrackOrphans() }
            refreshPendingUploads()
        }
        // Any earlier poll loop is cancelled so that calling start() twice never leaves two loops
        // polling.
        pollJob?.cancel()
        pollJob = viewModelScope.launch(roomExceptionHandler) {
            // The loop ends on cancellation or when stopSession clears screenActive; each pass is
            // followed by a 2000 ms pause.
            while (isActive && screenActive) {
                // Invite data is fetched only for the conductor and only while the invitable list
                // is still empty, so it is not re-fetched on every two-second pass.
                if (_uiState.value.room?.isConductor == true && _uiState.value.invitableFriends.isEmpty()) {
                    runCatching { loadInviteData() }
                }
                runCatching { refreshRoom() }.onFailure { e ->
                    if (!screenActive) return@onFailure
                    _uiState.update { it.copy(isLoading = false, error = formatRoomError(e)) }
                }
                delay(2000)
            }
        }
        // A separate one-shot refresh runs alongside the poll loop's first pass.
        viewModelScope.launch(roomExceptionHandler) {
            runCatching { refreshRoom() }
        }
    }

    /**
     * Every job field is nulled after cancelling, so the second call that onCleared makes only
     * cancels null references. Recorder failures on stop are swallowed so that teardown always
     * reaches the click track and the final state reset.
     */
    fun stopSession() {
        clientLog.breadcrumb("jam_room_leave", mapOf("session_id" to sessionId))
        screenActive = false
        pollJob?.cancel()
        pollJob = null
        uploadJob?.cancel()
        uploadJob = null
        recordJob?.cancel()
        recordJob = null
        elapsedJob?.cancel()
        elapsedJob = null
        stopLevelMonitor()
        broadcaster.stop()
        listener.stop()
        localListenerActive = false
        lastBroadcastKey = null
        hotspot.stop()
        runCatching { recorder.stop() }
        clickTrack.stop()
        _uiState.update { it.copy(recordingLocal = false, localSyncActive = false) }
    }

    fun toggleMenu() {
        _uiState.update { it.copy(menuExpanded = !it.menuExpanded) }
    }

    fun dismissMenu() {
        _uiState.update { it.copy(menuExpanded = false) }
    }

    fun toggleInvitePanel() {
        _uiState.update { it.copy(menuExpanded = false, showInvitePanel = !it.showInvitePanel) }
    }

    fun setOverdubOffset(ms: Long) {
        // The offset is clamped to the room's elapsed recording time, or to 0 when no room is
        // loaded. With 30000 ms elapsed, a request of 45000 becomes 30000 and a request of -5
        // becomes 0.
        val max = (_uiState.value.room?.recordingElapsedMs ?: 0L).coerceAtLeast(0L)
        val clamped = ms.coerceIn(0L, max)
        // The clamped value is shown at once; a later poll overwrites it with whatever the server
        // reports.
        _uiState.update { it.copy(overdubOffsetMs = clamped) }
        viewModelScope.launch {
            runCatching { repo.jamSetOverdubOffset(sessionId, clamped.toInt()) }
                .onFailure { e -> _uiState.update { it.copy(error = e.message) } }
        }
    }

    /**
     * Non-conductors return without loading anything. All errors are swallowed, so a failure
     * leaves the previous invite lists on screen.
     */
    private suspend fun loadInviteData() {
        val room = _uiState.value.room
        if (room?.isConductor != true) return
        try {
            val invitable = repo.invitableFriends(sessionId)
            val pending = repo.sessionInvites(sessionId)
            _uiState.update {
                it.copy(
                    invitableFriends = invitable,
                    sessionInvites = pending,
                )
            }
        } catch (_: Throwable) {
        }
    }

    fun inviteFriend(userId: Int) {
        viewModelScope.launch {
            _uiState.update { it.copy(error = null, invitingUserId = userId) }
            try {
                val resp = repo.inviteFriendToJam(sessionId, userId)
                _uiState.update { it.copy(message = resp.message, invitingUserId = null) }
                // The lists are reloaded so the invited friend moves from invitable to pending.
                loadInviteData()
            } catch (e: Exception) {
                _uiState.update {
                    it.copy(error = e.message, invitingUserId = null)
                }
            }
        }
    }

    /**
     * Fetches the room, rebuilds the track lists and the sync note, and then applies the room's
     * phase to recording, the elapsed ticker, local sync and the click track. Exceptions are
     * logged and shown only while the screen is active.
     */
    internal suspend fun refreshRoom() {
        try {
            val data = repo.jamRoomState(sessionId)
            // A server-supplied serverTracks list wins. Without one, tracks are filtered to the
            // playable ones. Either way, each track URL is passed through resolveMediaUrl.
            val playableTracks = (data.serverTracks
                ?: (data.tracks ?: emptyList()).filter { it.isPlayableServerTrack() })
                .map { it.copy(url = it.url?.let { raw -> repo.resolveMediaUrl(raw) }) }
            val queued = uploadQueue.listForSession(sessionId).size
            _uiState.update {
                it.copy(
                    isLoading = false,
                    room = data.room,
                    members = data.members ?: emptyList(),
                    tracks = data.tracks ?: emptyList(),
                    serverTracks = playableTracks,
                    overdubOffsetMs = data.room?.overdubOffsetMs?.toLong()
                        ?: it.overdubOffsetMs,
                    localElapsedMs = data.room?.recordingElapsedMs
                        ?: it.localElapsedMs,
                    trackSyncNote = buildTrackSyncNote(
                        pendingCount = queued,
                        serverCount = playableTracks.size,
                        repairMessage = data.trackRepairMessage,
                        isConductor = data.room?.isConductor == true,
                    ),
                )
            }
            data.room?.let { room ->
                handleRecordingPhase(room)
                // The elapsed ticker runs only during recording; in any other phase it is
                // cancelled.
                if (room.recordingPhase == "recording") {
                    startElapsedTicker(room)
                } else {
                    elapsedJob?.cancel()
                }
                updateLocalSync(room)
                updateClickTrack(room)
            }
        } catch (e: Exception) {
            if (!screenActive) return
            // Routine network/poll failure — log it and surface it in the UI.
            clientLog.warn(
                category = "jam_room",
                message = "refreshRoom failed",
                context = mapOf("session_id" to sessionId),
                detail = e.stackTraceToString().take(4000),
            )
            _uiState.update {
                it.copy(
                    isLoading = false,
                    error = formatRoomError(e),
                )
            }
        }
    }

    fun retryConnection() {
        viewModelScope.launch {
            // isLoading is set back to true and the error cleared, so the screen shows the retry
            // in progress.
            _uiState.update { it.copy(isLoading = true, error = null) }
            runCatching { refreshRoom() }.onFailure { e ->
                if (!screenActive) return@onFailure
                _uiState.update { it.copy(isLoading = false, error = formatRoomError(e)) }
            }
        }
    }

    /**
     * Network reachability failures map to one fixed retry hint, and IllegalStateException
     * messages are shown as they are. Other errors get a "Room sync: " prefix, so an exception
     * with message "timeout" reads "Room sync: timeout". A null message falls back to "Could not
     * load jam room".
     */
    internal fun formatRoomError(e: Throwable): String = when (e) {
        is UnknownHostException,
        is SocketTimeoutException,
        is ConnectException,
        -> "Can't reach server — check connection and tap Retry."
        is IllegalStateException -> e.message ?: "Could not load jam room"
        else -> e.message?.let { "Room sync: $it" } ?: "Could not load jam room"
    }

    /**
     * Stale queue entries are pruned before listing. A message about a take kept on the phone is
     * cleared once this session has nothing pending; any other message is kept.
     */
    private fun refreshPendingUploads() {
        uploadQueue.pruneStaleEntries()
        val pending = uploadQueue.listForSession(sessionId)
        _uiState.update {
            it.copy(
                pendingUploads = pending,
                message = it.message?.takeIf { m ->
                    !isStalePhoneTrackMessage(m) || pending.isNotEmpty()
                },
            )
        }
    }

    private fun isStalePhoneTrackMessage(msg: String): Boolean {
        val lower = msg.lowercase()
        return lower.contains("on this phone") ||
            lower.contains("saved on this phone") ||
            lower.contains("saved on device") ||
            lower.contains("saved on this device")
    }

    fun retryPendingUpload(id: String) {
        // Unknown ids are ignored. A valid id is uploaded first, with a single attempt.
        if (uploadQueue.findById(id) == null) return
        scheduleUploadQueue(1, firstId = id)
    }

    fun retryAllPendingUploads(auto: Boolean = false) {
        if (uploadQueue.listForSession(sessionId).isEmpty()) return
        // Automatic retries allow two attempts per take, while a user-triggered retry allows one.
        scheduleUploadQueue(if (auto) 2 else 1)
    }

    fun cancelUpload() {
        // The repository's active transfer is cancelled as well as the job. uploadPendingTrack
        // rethrows the cancellation, so the entry is not marked failed and keeps its attempt
        // count.
        repo.cancelActiveUpload()
        uploadJob?.cancel()
        uploadJob = null
        _uiState.update {
            it.copy(
                uploading = false,
                uploadStatus = null,
                message = "Upload cancelled",
            )
        }
        clientLog.warn(
            "jam_upload",
            "User cancelled upload",
            context = mapOf("session_id" to sessionId),
        )
        clientLog.flushAsync()
    }

    private fun scheduleUploadQueue(maxAttempts: Int, firstId: String? = null) {
        // Only one drain runs at a time. A call made while one is active is dropped, including its
        // firstId.
        if (uploadJob?.isActive == true) return
        if (uploadQueue.listForSession(sessionId).isEmpty()) return
        uploadJob = viewModelScope.launch {
            try {
                // Cancellation from cancelUpload or stopSession is absorbed here, so the job ends
                // quietly.
                drainUploadQueue(maxAttempts, firstId)
            } catch (_: CancellationException) {
            }
        }
    }

    private suspend fun drainUploadQueue(maxAttempts: Int, firstId: String?) {
        // The take the user chose goes first; the rest follow in queue order.
        var next = firstId
        while (true) {
            // If the chosen id is no longer queued, the first entry for this session is taken
            // instead. An empty queue ends the loop.
            val entry = next?.let { uploadQueue.findById(it) }
                ?: uploadQueue.listForSession(sessionId).firstOrNull() ?: break
            next = null
            val entryId = entry.id
            uploadPendingTrack(entry, maxAttempts = maxAttempts)
            // A successful upload, or a missing file, removes the entry, so the loop moves to the
            // next one. An entry still queued means its upload failed, and the drain stops rather
            // than retrying it. With queue [A, B] and firstId B, B goes first and then A.
            if (uploadQueue.findById(entryId) == null) continue
            break
        }
    }

    private fun startElapsedTicker(room: JamRoomPayload) {
        // A ticker that is already running is left alone, so it is started only once per recording
        // phase.
        if (elapsedJob?.isActive == true) return
        // Counts up locally between polls from the server's elapsed value, with the take-length
        // warning.
        elapsedJob = viewModelScope.launch { runElapsedTicker(this, room) }
    }

    private fun startLevelMonitor() {
        levelJob?.cancel()
        levelJob = viewModelScope.launch {
            // Sampling stops by itself once the recorder stops recording.
            while (isActive && recorder.isRecording()) {
                val level = recorder.normalizedAmplitude()
                _uiState.update {
                    // Only the newest 64 levels are kept; at one sample per 80 ms that is about
                    // 5.1 seconds of waveform.
                    val samples = (it.waveformSamples + level).takeLast(64)
                    it.copy(waveformSamples = samples)
                }
                delay(80)
            }
        }
    }

    private fun stopLevelMonitor() {
        levelJob?.cancel()
        levelJob = null
    }

    private fun updateLocalSync(room: JamRoomPayload) {
        if (!screenActive) return
        val useLocal = room.localSyncEnabled == true
        val isConductor = room.isConductor == true
        // Members listen for the conductor's packets when local sync is on; the conductor never
        // listens.
        if (useLocal && !isConductor) {
            if (!localListenerActive) {
                listener.start()
                localListenerActive = true
            }
            _uiState.update { it.copy(localSyncActive = true) }
        } else {
            if (localListenerActive) {
                listener.stop()
                localListenerActive = false
            }
            // localSyncActive is cleared only when the room has local sync off. The conductor's
            // flag is set by broadcastLocal below.
            if (!useLocal) {
                _uiState.update { it.copy(localSyncActive = false) }
            }
        }
        if (useLocal && isConductor) {
            broadcastLocal(room)
        } else {
            broadcaster.stop()
            lastBroadcastKey = null
        }
    }

    private fun broadcastLocal(room: JamRoomPayload) {
        // The broadcaster restarts only when the phase, the sync epoch, the server time or the
        // click mode changes, or when it has stopped running.
        val key = "${room.recordingPhase}|${room.syncEpochMs}|${room.serverTimeMs}|${room.clickTrackMode}"
        if (key == lastBroadcastKey && broadcaster.isRunning) {
            _uiState.update { it.copy(localSyncActive = true) }
            return
        }
        lastBroadcastKey = key
        broadcaster.start(
            JamLocalSync.SyncPacket(
                sessionId = sessionId,
                phase = room.recordingPhase ?: "idle",
                syncEpochMs = room.syncEpochMs,
                serverTimeMs = room.serverTimeMs ?: System.currentTimeMillis(),
                tempoBpm = room.tempoBpm,
                clickTrackMode = room.clickTrackMode,
            ),
        )
        _uiState.update { it.copy(localSyncActive = true) }
    }

    internal fun updateClickTrack(room: JamRoomPayload?) {
        if (!screenActive || room == null) {
            clickTrack.stop()
            return
        }
        // In "all" mode everyone hears the click, and in "conductor" mode only the conductor does.
        // A null or any other mode turns it off.
        val enabled = when (room.clickTrackMode ?: "off") {
            "all" -> true
            "conductor" -> room.isConductor == true
            else -> false
        }
        val phase = room.recordingPhase ?: "idle"
        val epoch = room.syncEpochMs
        // The click plays only in the countdown or recording phase with a known sync epoch. A
        // missing tempo defaults to 120 BPM.
        if (enabled && epoch != null && (phase == "countdown" || phase == "recording")) {
            clickTrack.start(epochMs = epoch, tempoBpm = room.tempoBpm ?: 120, phase = phase)
        } else {
            clickTrack.stop()
        }
    }

    fun setClickTrackMode(mode: String) {
        viewModelScope.launch {
            _uiState.update { it.copy(clickTrackBusy = true, error = null) }
            runCatching { repo.jamSetClickTrack(sessionId, mode) }
                .onSuccess { resp ->
                    _uiState.update { current ->
                        current.copy(
                            clickTrackBusy = false,
                            message = resp.message,
                            room = current.room?.copy(clickTrackMode = mode),
                        )
                    }
                    updateClickTrack(_uiState.value.room)
                    runCatching { refreshRoom() }
                }
                .onFailure { e ->
                    _uiState.update { current ->
                        current.copy(clickTrackBusy = false, error = e.message)
                    }
                }
        }
    }

    /**
     * Entry point for a phase and epoch received over local sync. A new countdown epoch schedules
     * recording, and a "stopped" phase ends a running take.
     */
    internal suspend fun applySyncPacket(phase: String?, syncEpochMs: Long?) {
        if (syncEpochMs != null && syncEpochMs != lastSyncEpoch && phase == "countdown") {
            lastSyncEpoch = syncEpochMs
            scheduleRecordingAt(syncEpochMs)
        }
        if (phase == "stopped" && _uiState.value.recordingLocal) {
            runCatching { stopLocalRecording() }
                .onFailure { e -> _uiState.update { it.copy(error = e.message) } }
        }
        updateClickTrack(_uiState.value.room)
    }

    private fun canRecordOnDevice(): Boolean {
        // With no room loaded yet, recording on the device is allowed. Only an explicit false from
        // the server blocks it.
        val room = _uiState.value.room ?: return true
        return room.canRecordDevice != false
    }

    private fun handleRecordingPhase(room: JamRoomPayload) {
        // When the room forbids recording on this device, the phase is not acted on, and the click
        // track is not updated either.
        if (!canRecordOnDevice()) return
        val phase = room.recordingPhase ?: "idle"
        when (phase) {
            "countdown" -> {
                room.syncEpochMs?.let { epoch ->
                    if (epoch != lastSyncEpoch) {
                        lastSyncEpoch = epoch
                        scheduleRecordingAt(epoch)
                    }
                    // Seconds left are counted against the server's clock, or the device clock
                    // when the server sends none, and truncated. An epoch of 10500 with a server
                    // time of 5000 gives 5; a past epoch is shown as 0.
                    val secondsLeft = ((epoch - (room.serverTimeMs ?: System.currentTimeMillis())) / 1000).toInt()
                    _uiState.update { it.copy(countdownSeconds = secondsLeft.coerceAtLeast(0)) }
                }
            }
            "recording" -> {
                // This starts recording on a device that missed the countdown schedule, provided
                // the microphone permission is granted.
                if (!_uiState.value.recordingLocal && hasMicPermission()) {
                    startLocalRecording()
                }
                _uiState.update { it.copy(countdownSeconds = null) }
            }
            "stopped" -> {
                if (_uiState.value.recordingLocal) {
                    viewModelScope.launch {
                        runCatching { stopLocalRecording() }
                            .onFailure { e ->
                                _uiState.update { it.copy(error = e.message) }
                            }
                    }
                }
            }
            else -> _uiState.update { it.copy(countdownSeconds = null) }
        }
        updateClickTrack(room)
    }

    private fun scheduleRecordingAt(epochMs: Long) {
        // A newer epoch replaces any recording still waiting on an older one.
        recordJob?.cancel()
        // An epoch already in the past starts at once rather than being skipped; a room that has
        // left the countdown by then starts nothing.
        recordJob = viewModelScope.launch { runScheduledRecording(epochMs) }
    }

    private fun hasMicPermission(): Boolean {
        return ContextCompat.checkSelfPermission(
            appContext,
            Manifest.permission.RECORD_AUDIO,
        ) == PackageManager.PERMISSION_GRANTED
    }

    internal fun startLocalRecording() {
        // Repeated starts, forbidden devices and a missing microphone permission are silently
        // ignored.
        if (!canRecordOnDevice() || _uiState.value.recordingLocal || !hasMicPermission()) return
        val startError = runCatching {
            val userId = repo.currentUserId()
            // The take is placed at the room's overdub offset, so a take recorded on top lines up.
            recorder.start(sessionId, userId, _uiState.value.room?.overdubOffsetMs ?: 0)
            // The level monitor starts only after recorder.start succeeds. A throw from either
            // call is shown as an error, and recordingLocal stays false.
            startLevelMonitor()
            _uiState.update {
                it.copy(
                    recordingLocal = true,
                    message = "Recording…",
                    waveformSamples = emptyList(),
                )
            }
        }.exceptionOrNull()
        startError?.let { e ->
            _uiState.update { it.copy(error = e.message) }
        }
    }

    private suspend fun stopLocalRecording() {
        // Runs while recording, and also while an earlier take's file is still held.
        if (!_uiState.value.recordingLocal && pendingFile == null) return
        stopLevelMonitor()
        val result = recorder.stop()
        // A null result keeps the previously held file and duration.
        if (result != null) {
            pendingFile = result.file
            pendingDurationMs = result.durationMs
        }
        // The recorder has queued the take; the room lists it for upload at once.
        refreshPendingUploads()
        _uiState.update {
            it.copy(
                recordingLocal = false,
                message = "Take saved on phone — upload from Soundbooth when ready.",
                recordingLimitWarning = null,
            )
        }
    }

    fun requestStopRecording() {
        val room = _uiState.value.room
        // Non-conductors get an explicit error here. The server call passes null as its second
        // argument.
        if (room?.canConduct != true) {
            _uiState.update { it.copy(error = "Conductor controls require the Android app") }
            return
        }
        conductorAction {
            repo.jamStopRecording(sessionId, null)
        }
    }

    private suspend fun uploadPendingTrack(
        entry: PendingJamTrackUpload,
        maxAttempts: Int = 2,
    ) {
        // A missing file is removed from the queue and logged, so the drain moves past it rather
        // than stopping.
        if (!entry.existsOnDisk()) {
            uploadQueue.remove(entry.id)
            refreshPendingUploads()
            _uiState.update {
                it.copy(error = "Local recording file missing")
            }
            clientLog.error(
                category = "jam_upload",
                message = "Local recording file missing",
                context = mapOf(
                    "session_id" to sessionId,
                    "path" to entry.filePath,
                ),
            )
            return
        }
        _uiState.update {
            it.copy(
                uploading = true,
                error = null,
                message = null,
                uploadStatus = "Uploading track…",
            )
        }
        try {
            repo.uploadJamTrack(
                sessionId = entry.sessionId,
                file = entry.file(),
                durationMs = entry.durationMs,
                syncOffsetMs = entry.syncOffsetMs,
                trackKind = "stem",
                takeLabel = entry.takeLabel.orEmpty(),
                maxAttempts = maxAttempts,
                onAttempt = { attempt, max ->
                    _uiState.update {
                        it.copy(uploadStatus = "Uploading… (attempt $attempt/$max)")
                    }
                },
            )
            // The queue entry and its file are deleted only after the server accepts the upload.
            // The held pendingFile is cleared only when it is this same take.
            uploadQueue.removeAndDeleteFile(entry.id)
            if (pendingFile?.absolutePath == entry.filePath) {
                pendingFile = null
            }
            refreshPendingUploads()
            // The follow-up message depends on whether this user may publish the master mix.
            val stemMsg = if (_uiState.value.room?.canPublishMaster == true) {
                "Stem on server — open Soundbooth to mix and publish the session mix"
            } else {
                "Stem sent to conductor — they will mix and publish the final track"
            }
            _uiState.update {
                it.copy(message = stemMsg)
            }
            refreshRoom()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // The failure is recorded on the entry, so an entry that had failed twice now shows 3
            // attempts along with the error text.
            val attemptCount = entry.attemptCount + 1
            val updated = entry.copy(
                lastError = e.message ?: "Upload failed",
                attemptCount = attemptCount,
            )
            uploadQueue.update(updated)
            refreshPendingUploads()
            val detail = updated.lastError?.takeIf { it.isNotBlank() }
            val shortError = when {
                detail != null -> "Upload failed — $detail"
                else -> "Upload failed — recording saved on this device. Tap Retry upload."
            }
            _uiState.update {
                it.copy(error = shortError)
            }
        } finally {
            // The uploading flags are reset on success, failure and cancellation alike.
            _uiState.update {
                it.copy(
                    uploading = false,
                    uploadStatus = null,
                )
            }
        }
    }

    fun goLive() = conductorAction {
        repo.jamGoLive(sessionId)
    }

    fun armRecording() = conductorAction {
        repo.jamArmRecording(sessionId)
    }

    fun startRecording() = conductorAction {
        // An offset of 0 is sent as null.
        val offset = _uiState.value.overdubOffsetMs.toInt().takeIf { it > 0 }
        repo.jamStartRecording(sessionId, offset)
    }

    fun stopRecording() = requestStopRecording()

    /**
     * The three server calls run in order, and a failure in any of them skips the rest and the
     * refresh.
     */
    fun overdubAndRecord() {
        val room = _uiState.value.room
        if (room?.canConduct != true) return
        viewModelScope.launch {
            try {
                val offset = _uiState.value.overdubOffsetMs.toInt()
                repo.jamSetOverdubOffset(sessionId, offset)
                repo.jamArmRecording(sessionId)
                repo.jamStartRecording(sessionId, offset)
                refreshRoom()
            } catch (e: Exception) {
                _uiState.update { it.copy(error = e.message) }
            }
        }
    }

    fun finishSession() {
        val room = _uiState.value.room
        if (room?.canConduct != true) {
            _uiState.update { it.copy(error = "Conductor controls require the Android app") }
            return
        }
        viewModelScope.launch {
            try {
                val msg = repo.jamFinishSession(sessionId)
                _uiState.update { it.copy(message = msg) }
                refreshRoom()
            } catch (e: Exception) {
                _uiState.update { it.copy(error = e.message) }
            }
        }
    }

    fun enableLocalSync() {
        val room = _uiState.value.room
        if (room?.canConduct != true) return
        viewModelScope.launch {
            try {
                // The server is told first; the hotspot starts only if that call succeeds.
                repo.jamEnableLocalSync(sessionId, true)
                hotspot.start(
                    onReady = { info ->
                        if (screenActive) {
                            _uiState.update {
                                it.copy(
                                    hotspotInfo = "Hotspot: ${info.ssid} / ${info.passphrase}",
                                    message = "Members: join Wi-Fi ${info.ssid} for local sync",
                                )
                            }
                        }
                    },
                    onFailed = { err ->
                        if (screenActive) {
                            _uiState.update { it.copy(error = err) }
                        }
                    },
                )
                refreshRoom()
            } catch (e: Exception) {
                _uiState.update { it.copy(error = e.message) }
            }
        }
    }

    /**
     * Permission comes from the last polled room, so before the first poll every conductor action
     * is refused. A successful block is followed by a refresh; any failure is shown as an error.
     */
    private fun conductorAction(block: suspend () -> Any?) {
        val room = _uiState.value.room
        if (room?.canConduct != true) {
            _uiState.update { it.copy(error = "Conductor controls require the Android app") }
            return
        }
        viewModelScope.launch {
            runCatching { block() }
                .onSuccess { refreshRoom() }
                .onFailure { e -> _uiState.update { it.copy(error = e.message) } }
        }
    }

    override fun onCleared() {
        stopSession()
        super.onCleared()
    }

    /**
     * A track counts as playable when it is not status-only, has a non-blank URL, and is ready or
     * still uploading.
     */
    private fun JamTrackPayload.isPlayableServerTrack(): Boolean {
        return statusOnly != true &&
            !url.isNullOrBlank() &&
            (status == "ready" || status == "uploading")
    }

    private fun buildTrackSyncNote(
        pendingCount: Int,
        serverCount: Int,
        repairMessage: String?,
        isConductor: Boolean,
    ): String? {
        // The repair message and the pending-take notice are joined with " · ". A repair message
        // "X" and two pending takes for a member give "X · 2 recording(s) on this phone not
        // uploaded yet". With neither, the result is null.
        return buildList {
            repairMessage?.takeIf { it.isNotBlank() }?.let { add(it) }
            if (pendingCount > 0) {
                add(
                    if (isConductor) {
                        "$pendingCount recording(s) on this phone not on the server — upload from Soundbooth"
                    } else {
                        "$pendingCount recording(s) on this phone not uploaded yet"
                    },
                )
            }
            if (isEmpty() && isConductor && serverCount > 0 && pendingCount == 0) {
                return null
            }
        }.takeIf { it.isNotEmpty() }?.joinToString(" · ")
    }

    companion object {
        /**
         * The factory ignores the requested class and always builds a JamRoomViewModel for the
         * given session.
         */
        fun provideFactory(app: Application, sessionId: Int): ViewModelProvider.Factory =
            object : ViewModelProvider.Factory {
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T =
                    JamRoomViewModel(app, sessionId) as T
            }
    }
}
