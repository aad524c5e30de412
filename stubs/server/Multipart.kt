// A minimal multipart/form-data reader for the media.php and jam.php uploads (OkHttp MultipartBody).
package standin.server

import com.google.gson.JsonObject

private val NAME_RE = Regex("(?:^|;)\\s*name=\"([^\"]*)\"", RegexOption.IGNORE_CASE)
private val FILENAME_RE = Regex(";\\s*filename=\"([^\"]*)\"", RegexOption.IGNORE_CASE)

private fun ByteArray.indexOf(needle: ByteArray, from: Int): Int {
    outer@ for (i in from..size - needle.size) {
        for (k in needle.indices) if (this[i + k] != needle[k]) continue@outer
        return i
    }
    return -1
}

/** Text fields go into the JsonObject (read through Params like a JSON body); file parts by name. */
internal fun parseMultipart(body: ByteArray, contentType: String): Pair<JsonObject, Map<String, Part>> {
    val boundary = contentType.split(';').map { it.trim() }
        .firstOrNull { it.startsWith("boundary=", ignoreCase = true) }?.substringAfter('=')?.trim('"')
        ?: fail("Missing multipart boundary", status = 400)
    val fields = JsonObject()
    val files = HashMap<String, Part>()
    val next = "\r\n--$boundary".toByteArray()
    var pos = body.indexOf("--$boundary".toByteArray(), 0)
    if (pos < 0) fail("Malformed multipart body", status = 400)
    pos += boundary.length + 2
    // Each part: CRLF, headers, blank line, data, then CRLF--boundary; "--" after a boundary ends the body.
    while (pos + 2 <= body.size && !(body[pos] == '-'.code.toByte() && body[pos + 1] == '-'.code.toByte())) {
        val headerEnd = body.indexOf("\r\n\r\n".toByteArray(), pos)
        if (headerEnd < 0) fail("Malformed multipart body", status = 400)
        val headers = String(body, pos + 2, headerEnd - pos - 2, Charsets.UTF_8).split("\r\n")
        val end = body.indexOf(next, headerEnd + 4)
        if (end < 0) fail("Malformed multipart body", status = 400)
        val disposition = headers.firstOrNull { it.startsWith("content-disposition:", true) }.orEmpty()
        val type = headers.firstOrNull { it.startsWith("content-type:", true) }?.substringAfter(':')?.trim()
        val name = NAME_RE.find(disposition.substringAfter(':'))?.groupValues?.get(1)
        val data = body.copyOfRange(headerEnd + 4, end)
        val filename = FILENAME_RE.find(disposition)?.groupValues?.get(1)
        if (name != null && filename != null) files[name] = Part(filename, type, data)
        if (name != null && filename == null) fields.addProperty(name, String(data, Charsets.UTF_8))
        pos = end + next.size
    }
    return fields to files
}
