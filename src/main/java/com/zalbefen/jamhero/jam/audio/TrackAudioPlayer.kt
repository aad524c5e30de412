package com.zalbefen.jamhero.jam.audio

import android.content.Context
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request

/**
 * Downloads a track into the app cache, reusing an existing non-empty copy.
 */
suspend fun downloadTrackToCache(
    context: Context,
    url: String,
    filename: String,
    authToken: String? = null,
): File {
    val dir = File(context.cacheDir, "soundbooth").apply { mkdirs() }
    val out = File(dir, filename)
    // A zero-length file counts as missing and is downloaded again.
    if (out.exists() && out.length() > 0) return out

    val client = OkHttpClient.Builder()
        .protocols(listOf(Protocol.HTTP_1_1))
        .build()

    val request = Request.Builder()
        .url(url)
        .apply {
            // A null or blank token sends no Authorization header.
            if (!authToken.isNullOrBlank()) addHeader("Authorization", "Bearer $authToken")
        }
        .build()

    // execute() blocks, so it runs on the IO dispatcher.
    withContext(Dispatchers.IO) {
        client.newCall(request).execute().use { resp ->
            if (!resp.isSuccessful) {
                // This throws before the output file is opened, so a non-2xx response writes
                // nothing.
                error("Download failed (${resp.code})")
            }
            val body = resp.body ?: error("Empty download")
            body.byteStream().use { input ->
                FileOutputStream(out).use { output -> input.copyTo(output) }
            }
        }
    }
    return out
}
