package com.zalbefen.jamhero.jam.audio

/**
 * Joins a media path from the API onto the server URL with exactly one slash between them.
 * Absolute http(s) URLs are returned unchanged.
 */
fun resolveMediaUrl(serverUrl: String, pathOrUrl: String): String {
    val raw = pathOrUrl.trim()
    val isAbsolute = raw.startsWith("http://", ignoreCase = true) ||
        raw.startsWith("https://", ignoreCase = true)
    if (isAbsolute) return raw
    return serverUrl.trimEnd('/') + "/" + raw.trimStart('/')
}
