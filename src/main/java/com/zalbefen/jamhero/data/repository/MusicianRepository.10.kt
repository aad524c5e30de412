package com.zalbefen.jamhero.data.repository

import com.google.gson.Gson
import com.zalbefen.jamhero.data.remote.GenericResponse
import com.zalbefen.jamhero.data.remote.ProfileMediaResponse
import com.zalbefen.jamhero.jam.audio.JamTrackUploadQueue
import com.zalbefen.jamhero.jam.audio.PendingJamTrackUpload
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody

class MusicianRepository(
    private val settingsRepository: SettingsRepository,
    private val gson: Gson,
    private val jamUploadQueue: JamTrackUploadQueue,
) {

    fun recoverJamTrackOrphans(): List<PendingJamTrackUpload> {
        // Stale entries are pruned before recovery so orphan recovery only considers entries that
        // survived pruning.
        jamUploadQueue.pruneStaleEntries()
        // Recovery is scoped to the current user's id.
        return jamUploadQueue.recoverOrphanedTracks(currentUserId())
    }

    fun listPendingJamUploads(sessionId: Int? = null): List<PendingJamTrackUpload> {
        // A null session id lists every pending upload across sessions.
        return if (sessionId != null) jamUploadQueue.listForSession(sessionId) else jamUploadQueue.listAll()
    }

    @Volatile
    private var activeUploadCall: okhttp3.Call? = null

    /** Publishes the mixed master for other musicians. */
    suspend fun jamPublishMasterMix(
        sessionId: Int,
        file: File,
        durationMs: Int,
        syncOffsetMs: Int = 0,
    ) {
        // Master mixes are uploaded with kind "master" and at most two attempts.
        uploadJamTrack(
            sessionId = sessionId,
            file = file,
            durationMs = durationMs,
            syncOffsetMs = syncOffsetMs,
            trackKind = "master",
            maxAttempts = 2,
        )
    }

    /**
     * Performs one blocking attempt with no retry; it must run off the main thread and throws
     * IllegalStateException on missing token, HTTP error or ok != true.
     */
    private fun uploadJamTrackOnce(
        sessionId: Int,
        file: File,
        durationMs: Int,
        syncOffsetMs: Int,
        trackKind: String = "stem",
        takeLabel: String? = null,
    ) {
        // Without a stored token no request is built and nothing is sent.
        val token = settingsRepository.getTokenSync() ?: throw IllegalStateException("Not logged in")
        val base = settingsRepository.getServerUrlSync()
        // The stored server URL is concatenated directly, so it is expected to end with a slash.
        val url = "${base}api/mobile/jam.php"

        val mediaType = "audio/mp4".toMediaType()
        val fileBody = file.asRequestBody(mediaType)

        val bodyBuilder = MultipartBody.Builder()
            .setType(okhttp3.MultipartBody.FORM)
            .addFormDataPart("session_id", sessionId.toString())
            .addFormDataPart("duration_ms", durationMs.toString())
            .addFormDataPart("sync_offset_ms", syncOffsetMs.toString())
            .addFormDataPart("track_kind", trackKind)
            .addFormDataPart("track", file.name, fileBody)
        if (!takeLabel.isNullOrBlank()) {
            // Blank labels are omitted entirely, and longer labels are cut to 80 characters before
            // sending.
            bodyBuilder.addFormDataPart("take_label", takeLabel.take(80))
        }
        val body = bodyBuilder.build()

        val request = Request.Builder()
            .url(url)
            .addHeader("Authorization", "Bearer $token")
            .addHeader("X-JamHero-Client", "android")
            .post(body)
            .build()

        // File length is floored at 1 byte so an empty or missing file (length 0) still gets a
        // positive timeout pair rather than zero.
        val (writeTimeoutSec, readTimeoutSec) = uploadTimeoutsForBytes(file.length().coerceAtLeast(1L))
        val client = OkHttpClient.Builder()
            .protocols(listOf(okhttp3.Protocol.HTTP_1_1))
            .connectTimeout(15, TimeUnit.SECONDS)
            .writeTimeout(writeTimeoutSec, TimeUnit.SECONDS)
            .readTimeout(readTimeoutSec, TimeUnit.SECONDS)
            .callTimeout((writeTimeoutSec + readTimeoutSec).coerceAtMost(17 * 60L), TimeUnit.SECONDS)
            .build()
        val call = client.newCall(request)
        // Publishing the call lets another thread cancel the in-flight upload; the field is
        // volatile so that thread sees the newest call.
        activeUploadCall = call
        try {
            call.execute().use { resp ->
                val text = resp.body?.string().orEmpty()
                // Non-2xx responses fail with the status code and raw body text so the server's
                // message is kept in the exception.
                if (!resp.isSuccessful) {
                    throw IllegalStateException("Upload failed (${resp.code}): $text")
                }
                val parsed = gson.fromJson(text, GenericResponse::class.java)
                // A 2xx reply whose JSON is empty or lacks ok=true still counts as failure; the
                // server's error text is preferred over message, then a generic fallback.
                if (parsed?.ok != true) {
                    throw IllegalStateException(parsed?.error ?: parsed?.message ?: "Upload failed")
                }
            }
        } finally {
            // Only clear the slot if no newer upload has replaced this call.
            if (activeUploadCall === call) {
                activeUploadCall = null
            }
        }
    }

    suspend fun fetchProfileMedia(): ProfileMediaResponse = withContext(Dispatchers.IO) {
        mediaGetRequest()
    }

    suspend fun uploadProfileAvatar(file: File): ProfileMediaResponse = withContext(Dispatchers.IO) {
        postProfilePhotoMultipart(file, action = "upload_avatar")
    }

    suspend fun uploadGalleryPhoto(file: File): ProfileMediaResponse = withContext(Dispatchers.IO) {
        postProfilePhotoMultipart(file, action = "upload_gallery")
    }

    suspend fun uploadAudioSample(file: File, caption: String = ""): ProfileMediaResponse = withContext(Dispatchers.IO) {
        postAudioMultipart(file, caption)
    }

    suspend fun deleteProfileMedia(mediaId: Int): ProfileMediaResponse = withContext(Dispatchers.IO) {
        val token = settingsRepository.getTokenSync() ?: throw IllegalStateException("Not logged in")
        val base = settingsRepository.getServerUrlSync()
        val url = "${base}api/mobile/media.php"
        val body = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("action", "delete")
            .addFormDataPart("media_id", mediaId.toString())
            .build()
        val request = Request.Builder()
            .url(url)
            .addHeader("Authorization", "Bearer $token")
            .addHeader("X-JamHero-Client", "android")
            .post(body)
            .build()
        // Each call builds a fresh default client, so these requests use OkHttp's default
        // timeouts.
        parseProfileMediaResponse(OkHttpClient().newCall(request).execute())
    }

    suspend fun clearProfileAvatar(): ProfileMediaResponse = withContext(Dispatchers.IO) {
        val token = settingsRepository.getTokenSync() ?: throw IllegalStateException("Not logged in")
        val base = settingsRepository.getServerUrlSync()
        val url = "${base}api/mobile/media.php"
        val body = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("action", "clear_avatar")
            .build()
        val request = Request.Builder()
            .url(url)
            .addHeader("Authorization", "Bearer $token")
            .addHeader("X-JamHero-Client", "android")
            .post(body)
            .build()
        parseProfileMediaResponse(OkHttpClient().newCall(request).execute())
    }

    private fun mediaGetRequest(): ProfileMediaResponse {
        val token = settingsRepository.getTokenSync() ?: throw IllegalStateException("Not logged in")
        val base = settingsRepository.getServerUrlSync()
        val url = "${base}api/mobile/media.php"
        val request = Request.Builder()
            .url(url)
            .addHeader("Authorization", "Bearer $token")
            .addHeader("X-JamHero-Client", "android")
            .get()
            .build()
        return parseProfileMediaResponse(OkHttpClient().newCall(request).execute())
    }

    private fun postProfilePhotoMultipart(file: File, action: String): ProfileMediaResponse {
        val token = settingsRepository.getTokenSync() ?: throw IllegalStateException("Not logged in")
        val base = settingsRepository.getServerUrlSync()
        val url = "${base}api/mobile/media.php"
        // The MIME type is chosen from the file extension case-insensitively; any unrecognised
        // extension is sent as JPEG.
        val mime = when (file.extension.lowercase()) {
            "png" -> "image/png"
            "webp" -> "image/webp"
            "heic", "heif" -> "image/heic"
            else -> "image/jpeg"
        }
        val body = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("action", action)
            .addFormDataPart("photo", file.name, file.asRequestBody(mime.toMediaType()))
            .build()
        // Photo uploads use fixed timeouts of 30 s connect and 60 s write and read, independent of
        // file size.
        val client = OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .build()
        val request = Request.Builder()
            .url(url)
            .addHeader("Authorization", "Bearer $token")
            .addHeader("X-JamHero-Client", "android")
            .post(body)
            .build()
        return parseProfileMediaResponse(client.newCall(request).execute())
    }

}
