package com.zalbefen.jamhero.data.repository

import com.google.gson.Gson
import com.zalbefen.jamhero.data.remote.ProfileMediaResponse
import java.io.File
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.Response

class MusicianRepository(
    private val settingsRepository: SettingsRepository,
    private val gson: Gson
) {

    private fun postAudioMultipart(file: File, caption: String): ProfileMediaResponse {
        val token = settingsRepository.getTokenSync() ?: error("Not logged in")
        val base = settingsRepository.getServerUrlSync()
        // The server URL is used as a prefix, so it must end with a slash.
        val url = "${base}api/mobile/media.php"
        val ext = file.extension.lowercase()
        // Any extension not listed, including none, is sent as audio/mpeg.
        val mime = when (ext) {
            "m4a" -> "audio/mp4"
            "ogg" -> "audio/ogg"
            "wav" -> "audio/wav"
            else -> "audio/mpeg"
        }
        val requestBody = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("action", "upload_audio")
            .addFormDataPart("caption", caption.take(120))
            .addFormDataPart(
                "audio",
                file.name,
                file.asRequestBody(mime.toMediaType())
            )
            .build()
        // A separate client gives uploads longer write and read limits than a normal request.
        val uploadClient = OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(120, TimeUnit.SECONDS)
            .readTimeout(120, TimeUnit.SECONDS)
            .build()
        val req = Request.Builder()
            .url(url)
            .addHeader("Authorization", "Bearer $token")
            .addHeader("X-JamHero-Client", "android")
            .post(requestBody)
            .build()
        val resp = uploadClient.newCall(req).execute()
        return parseProfileMediaResponse(resp)
    }

    private fun parseProfileMediaResponse(resp: Response): ProfileMediaResponse {
        // use closes the response on every path, including the thrown errors.
        return resp.use {
            val body = it.body?.string().orEmpty()
            // A 401 clears the session only while still logged in, so repeated 401s notify the
            // expiry once and then fall through to the generic failure.
            if (it.code == 401 && settingsRepository.isLoggedInSync()) {
                settingsRepository.clearSessionSync()
                SessionManager.notifySessionExpired()
                error("Session expired. Please sign in again.")
            }
            // Parsing runs before the status check so a server error message in the JSON body can
            // be reported for non-2xx codes; malformed JSON becomes null.
            val parsed = runCatching { gson.fromJson(body, ProfileMediaResponse::class.java) }.getOrNull()
            if (!it.isSuccessful || parsed == null) {
                error(parsed?.error ?: "Media request failed (${it.code}): $body")
            }
            if (!parsed.ok) {
                if (parsed.termsRequired == true) {
                    throw TermsAcceptanceRequiredException(
                        parsed.error ?: "Accept the User Agreement before uploading."
                    )
                }
                error(parsed.error ?: parsed.message ?: "Media request failed")
            }
            // Returned URLs are resolved before the response leaves the repository, so callers
            // never see unresolved media or avatar paths.
            parsed.copy(
                avatarUrl = resolveAvatarUrl(parsed.avatarUrl),
                gallery = resolveMediaPayloads(parsed.gallery),
                media = resolveMediaPayloads(parsed.media),
                url = parsed.url?.let(::resolveMediaUrl)
            )
        }
    }

    /** Per-attempt wall-clock cap in milliseconds, scaled by upload size. */
    private fun uploadAttemptTimeoutMs(bytes: Long): Long {
        return when {
            // Each size tier is an inclusive upper bound in bytes; anything over 50 MiB gets 10
            // minutes.
            bytes <= 512 * 1024 -> 45_000L
            bytes <= 2 * 1024 * 1024 -> 90_000L
            bytes <= 10 * 1024 * 1024 -> 180_000L
            bytes <= 50 * 1024 * 1024 -> 300_000L
            else -> 600_000L
        }
    }

    /** Write and read timeouts in seconds for an upload of the given size. */
    private fun uploadTimeoutsForBytes(bytes: Long): Pair<Long, Long> {
        val writeSec = when {
            bytes <= 512 * 1024 -> 30L
            bytes <= 2 * 1024 * 1024 -> 60L
            bytes <= 10 * 1024 * 1024 -> 180L
            bytes <= 50 * 1024 * 1024 -> 600L
            else -> 900L
        }
        // Read time is half the write time, kept within 60..180 s; for example 30 s gives 60, 180
        // gives 90, and 900 gives 180.
        val readSec = (writeSec / 2L).coerceIn(60L, 180L)
        return writeSec to readSec
    }

}
