package com.zalbefen.jamhero.jam.audio

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File
import java.util.Locale

/**
 * Persists pending jam track uploads as JSON in app storage so they can be retried later.
 */
class JamTrackUploadQueue(private val context: Context) {

    private val gson = Gson()
    private val queueFile = File(context.filesDir, "jam_pending_uploads.json")
    private val tracksRoot = File(context.filesDir, "jam_tracks")

    /**
     * The directory is created on every call, so callers always get an existing folder.
     */
    fun trackDir(sessionId: Int): File = File(tracksRoot, sessionId.toString()).also { it.mkdirs() }

    /** All queued uploads whose recording still exists on disk. */
    fun listAll(): List<PendingJamTrackUpload> {
        return readAll().filter { it.existsOnDisk() }
    }

    fun listForSession(sessionId: Int): List<PendingJamTrackUpload> {
        return readAll().filter { it.sessionId == sessionId && it.existsOnDisk() }
    }

    /** Removes queue rows whose files no longer exist. */
    fun pruneStaleEntries(): Int {
        val entries = readAll()
        val valid = entries.filter { it.existsOnDisk() }
        if (valid.size != entries.size) {
            writeAll(valid)
        }
        // Returns how many rows were dropped; the file is rewritten only when something changed.
        return entries.size - valid.size
    }

    /** True if this session still has claimable audio on disk (queue and/or files). */
    fun hasLocalRecordingsForSession(sessionId: Int): Boolean {
        // Pruning and indexing run first, so the queue check reflects current disk state,
        // including files not yet queued.
        pruneStaleEntries()
        indexSessionLocalTracks(sessionId)
        if (listForSession(sessionId).isNotEmpty()) return true
        return listLocalFilesForSession(sessionId).isNotEmpty()
    }

    private fun isLocalAudioFile(f: File): Boolean {
        // Zero-length files are skipped so an empty or unfinished take is never counted as a
        // recording.
        if (!f.isFile || f.length() <= 0L) return false
        val ext = f.extension.lowercase(Locale.US)
        // Any name starting with "track_" counts as audio whatever its extension.
        return ext in LOCAL_AUDIO_EXTENSIONS || f.name.startsWith("track_", ignoreCase = true)
    }

    /** Scans persistent and cache directories for on-disk audio takes, newest first. */
    fun listLocalFilesForSession(sessionId: Int, userId: Int = 0): List<File> {
        val dirs = listOf(
            trackDir(sessionId),
            File(context.cacheDir, "jam_tracks/$sessionId"),
        )
        val found = LinkedHashSet<String>()
        val out = mutableListOf<File>()
        dirs.forEach { dir ->
            if (!dir.isDirectory) return@forEach
            val files = dir.listFiles() ?: return@forEach
            for (f in files) {
                if (!isLocalAudioFile(f)) continue
                // With a positive userId only names containing "_<userId>_" match; for userId 42,
                // "track_42_1.m4a" passes and "track_142.m4a" does not.
                if (userId > 0 && !f.name.contains("_${userId}_")) continue
                // Canonical paths dedupe the same file reached through both directories or a link,
                // while the output keeps the original File objects.
                if (found.add(f.canonicalPath)) out.add(f)
            }
        }
        return out.sortedByDescending { it.lastModified() }
    }

    /** Registers every local file for this session not already claimed in the queue. */
    fun indexSessionLocalTracks(sessionId: Int): Int {
        val knownPaths = readAll().map { it.filePath }.toMutableSet()
        var added = 0
        for (f in listLocalFilesForSession(sessionId)) {
            val path = f.absolutePath
            // Paths are compared as absolute paths, so a file queued under a different spelling of
            // its path is queued again.
            if (path in knownPaths) continue
            enqueue(PendingJamTrackUpload(sessionId = sessionId, filePath = path))
            knownPaths += path
            added++
        }
        return added
    }

    fun findById(id: String): PendingJamTrackUpload? =
        readAll().find { it.id == id && it.existsOnDisk() }

    fun enqueue(entry: PendingJamTrackUpload) {
        // Any existing row with the same id is replaced, and the entry goes to the end of the
        // list.
        val entries = readAll().filterNot { it.id == entry.id }
        writeAll(entries + entry)
    }

    fun update(entry: PendingJamTrackUpload) {
        val entries = readAll().map { if (it.id == entry.id) entry else it }
        writeAll(entries)
    }

    fun remove(id: String) {
        val entries = readAll().filterNot { it.id == id }
        writeAll(entries)
    }

    fun removeAndDeleteFile(id: String) {
        // The entry is looked up before removal, since its file path is gone once the row is
        // removed.
        readAll().firstOrNull { it.id == id }?.file()?.delete()
        remove(id)
    }

    /**
     * Scans persistent and cache recording dirs for orphaned takes and re-queues them.
     * Cache files are moved into the session's track directory before being queued.
     */
    fun recoverOrphanedTracks(userId: Int): List<PendingJamTrackUpload> {
        if (!tracksRoot.isDirectory) return emptyList()
        // Paths queued during this scan join the set, so a take reached by both loops is queued once.
        val knownPaths = readAll().map { it.filePath }.toMutableSet()
        val recovered = mutableListOf<PendingJamTrackUpload>()
        tracksRoot.listFiles()?.forEach { sessionDir ->
            val sessionId = sessionDir.name.toIntOrNull() ?: return@forEach
            sessionDir.listFiles { f -> f.extension.equals("m4a", ignoreCase = true) }
                ?.forEach { trackFile ->
                    if (trackFile.absolutePath in knownPaths) return@forEach
                    if (userId > 0 && !trackFile.name.contains("_${userId}_")) return@forEach
                    val entry = PendingJamTrackUpload(
                        sessionId = sessionId,
                        filePath = trackFile.absolutePath,
                        lastError = "Recovered local recording — tap Retry upload",
                    )
                    enqueue(entry)
                    knownPaths += entry.filePath
                    recovered.add(entry)
                }
        }
        val legacyRoot = File(context.cacheDir, "jam_tracks")
        if (legacyRoot.isDirectory) {
            legacyRoot.listFiles()?.forEach { sessionDir ->
                val sessionId = sessionDir.name.toIntOrNull() ?: return@forEach
                sessionDir.listFiles { f -> f.extension.equals("m4a", ignoreCase = true) }
                    ?.forEach { trackFile ->
                        if (trackFile.absolutePath in knownPaths) return@forEach
                        if (userId > 0 && !trackFile.name.contains("_${userId}_")) return@forEach
                        // The take is copied into the persistent session directory and the cache
                        // original deleted, so a later cache clear cannot lose it; an existing
                        // destination is kept rather than overwritten, and a different take under
                        // that name is copied beside it under a numbered name.
                        var dest = File(trackDir(sessionId), trackFile.name)
                        var n = 1
                        while (dest.exists() && !dest.readBytes().contentEquals(trackFile.readBytes())) {
                            val numbered = "${trackFile.nameWithoutExtension}_${n++}.${trackFile.extension}"
                            dest = File(trackDir(sessionId), numbered)
                        }
                        if (!dest.exists()) trackFile.copyTo(dest)
                        trackFile.delete()
                        if (!knownPaths.add(dest.absolutePath)) return@forEach
                        val entry = PendingJamTrackUpload(
                            sessionId = sessionId,
                            filePath = dest.absolutePath,
                            lastError = "Recovered local recording — tap Retry upload",
                        )
                        enqueue(entry)
                        recovered.add(entry)
                    }
            }
        }
        return recovered
    }

    private fun readAll(): List<PendingJamTrackUpload> {
        if (!queueFile.exists()) return emptyList()
        // A corrupt or unreadable queue file reads as empty, and the next write replaces it,
        // dropping any rows it held.
        return runCatching {
            gson.fromJson<List<PendingJamTrackUpload>>(
                queueFile.readText(),
                object : TypeToken<List<PendingJamTrackUpload>>() {}.type,
            ) ?: emptyList()
        }.getOrElse { emptyList() }
    }

    private fun writeAll(entries: List<PendingJamTrackUpload>) {
        queueFile.parentFile?.mkdirs()
        // The whole queue is rewritten each time, with no locking, so concurrent writers can
        // overwrite each other's changes.
        queueFile.writeText(gson.toJson(entries))
    }

    companion object {
        private val LOCAL_AUDIO_EXTENSIONS = setOf("m4a", "mp4", "aac", "3gp")
    }
}
