/*
 * Probes the duration of each queued server track, then swaps the updated copies, matched by key,
 * into both the server track list and the published master in the view model's UI state.
 */
package com.zalbefen.jamhero.ui.jams

import kotlinx.coroutines.flow.update

/**
 * Resolves durations for the given server tracks and puts the updated tracks into the UI state.
 */
class ServerTrackDurationEnricher(
    private val needsProbe: List<SoundboothTrackItem>,
    private val model: SoundboothViewModel,
) {
    suspend operator fun invoke() {
        val probed = buildList {
            for (item in needsProbe) {
                runCatching {
                    // A failed probe is dropped and leaves that track unchanged, and a 400 ms
                    // result becomes 1000.
                    val ms = model.resolveServerTrackDurationMs(item).coerceAtLeast(1000)
                    item.key to model.withDuration(item, ms)
                }.getOrNull()?.let(::add)
            }
        }
        if (probed.isEmpty()) return
        val byKey = probed.toMap()
        model._uiState.update { state ->
            state.copy(
                serverTracks = state.serverTracks.map { byKey[it.key] ?: it },
                publishedMaster = state.publishedMaster?.let { byKey[it.key] ?: it },
            )
        }
    }
}
