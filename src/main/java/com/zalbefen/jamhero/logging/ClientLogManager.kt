/*
 * Records client log entries and uploads them to the server. Each call builds an entry on an IO
 * coroutine and appends it to a JSON queue file, which is capped at 200 entries. The queue is then
 * uploaded in batches of at most 50. An upload is triggered by warn, error and breadcrumb calls,
 * or once the queue holds 4 entries. flushMutex serialises every read-modify-write of that file
 * between enqueueing and flushing. Crashes are queued synchronously and also copied to a separate
 * file, which reportPreviousCrashIfAny re-sends on a later start.
 */
package com.zalbefen.jamhero.logging

import android.app.Application
import android.os.Build
import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.zalbefen.jamhero.data.remote.ClientLogEntryPayload
import com.zalbefen.jamhero.data.repository.SettingsRepository
import com.zalbefen.jamhero.update.AppUpdateManager
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Collects Android client logs locally, then uploads them to the server
 * (POST api/mobile/logs.php with Bearer sync token).
 */
class ClientLogManager(
    app: Application,
    private val settingsRepository: SettingsRepository
) {
    private val gson = Gson()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Held by both enqueueLocal and flushInternal. A flush keeps it for the whole network call, so
     * new entries wait until the upload finishes.
     */
    private val flushMutex = Mutex()

    private val filesDir: File = app.filesDir
    private val queueFile = File(filesDir, "client_logs_pending.json")
    private val lastCrashFile = File(filesDir, "client_last_crash.txt")

    private val http = OkHttpClient.Builder()
        .protocols(listOf(Protocol.HTTP_1_1))
        .connectTimeout(15, TimeUnit.SECONDS)
        .writeTimeout(20, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()

    /**
     * Oldest entries are dropped first. With 200 queued, adding one removes the entry at index 0.
     */
    private val maxLocalEntries = 200
    private val flushThreshold = 4

    data class PendingLogEntry(
        val id: String,
        val level: String,
        val category: String,
        val message: String,
        val detail: String? = null,
        val context: Map<String, Any?>? = null,
        val createdAtMs: Long = 0L
    ) {
        /**
         * A timestamp is added only when createdAtMs is positive, so entries left at the default 0
         * carry no client_created_at. An empty context map is sent as null.
         */
        fun toPayload(): ClientLogEntryPayload {
            // The Z pattern gives a numeric offset such as +0000, so the server receives local
            // time plus its zone.
            val fmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US)
            val ctx = context?.toMutableMap() ?: mutableMapOf()
            if (createdAtMs > 0) {
                ctx["client_created_at"] = fmt.format(Date(createdAtMs))
            }
            return ClientLogEntryPayload(
                level = level,
                category = category,
                message = message,
                detail = detail,
                context = if (ctx.isEmpty()) null else ctx,
                platform = "android",
                appVersion = AppUpdateManager.VERSION_NAME,
                deviceInfo = "${Build.MANUFACTURER} ${Build.MODEL} API ${Build.VERSION.SDK_INT}"
            )
        }
    }

    fun debug(category: String, message: String, detail: String? = null, context: Map<String, Any?>? = null) =
        log("debug", category, message, detail, context, flushNow = false)

    fun info(category: String, message: String, detail: String? = null, context: Map<String, Any?>? = null) =
        log("info", category, message, detail, context, flushNow = false)

    /** Medium priority — flushed immediately. */
    fun warn(category: String, message: String, detail: String? = null, context: Map<String, Any?>? = null) =
        log("warn", category, message, detail, context, flushNow = true)

    /** High priority — flushed immediately. */
    fun error(category: String, message: String, detail: String? = null, context: Map<String, Any?>? = null) =
        log("error", category, message, detail, context, flushNow = true)

    fun log(
        level: String,
        category: String,
        message: String,
        detail: String? = null,
        context: Map<String, Any?>? = null,
        flushNow: Boolean = false
    ) {
        // The caller returns at once. Calls made in quick succession run on IO threads and may be
        // queued in either order.
        scope.launch {
            // Each field is truncated here before it is stored: category to 64 characters, message
            // to 500 and detail to 8000.
            val entry = PendingLogEntry(
                id = UUID.randomUUID().toString(),
                level = level,
                category = category.take(64),
                message = message.take(500),
                detail = detail?.take(8000),
                context = context,
                createdAtMs = System.currentTimeMillis()
            )
            enqueueLocal(entry)
            Log.d(TAG, "[$category] $message")
            // With three entries already queued, a fourth info call makes the size 4 and triggers
            // an upload. The same happens at any level.
            if (flushNow || readLocalQueue().size >= flushThreshold) {
                flushInternal()
            }
        }
    }

    /**
     * Blocks the calling thread until the flush completes, which can take up to the HTTP timeouts.
     */
    fun flushBlocking() {
        runBlocking(Dispatchers.IO) {
            flushInternal()
        }
    }

    fun flushAsync() {
        scope.launch { flushInternal() }
    }

    fun breadcrumb(message: String, context: Map<String, Any?>? = null) {
        log("info", "nav", message, context = context, flushNow = true)
    }

    /**
     * Runs on the caller's thread rather than through scope, so the entry is on disk before this
     * method returns.
     */
    fun logCrash(thread: Thread, throwable: Throwable, extra: Map<String, Any?> = emptyMap()) {
        val stack = formatThrowable(throwable)
        val ctx = extra.toMutableMap()
        ctx["thread"] = thread.name
        ctx["exception"] = throwable.javaClass.name
        val entry = PendingLogEntry(
            id = UUID.randomUUID().toString(),
            level = "error",
            category = "crash",
            message = (throwable.message ?: throwable.javaClass.simpleName).take(500),
            detail = stack.take(8000),
            context = ctx,
            createdAtMs = System.currentTimeMillis()
        )
        try {
            runBlocking(Dispatchers.IO) { enqueueLocal(entry) }
            // Overwritten on every crash, so only the latest one survives. The file is not removed
            // when the following upload succeeds.
            lastCrashFile.writeText(entry.message + "\n---\n" + stack)
            flushBlocking()
        } catch (_: Throwable) {
            // Best effort when process is dying
        }
        Log.e(TAG, "Uncaught crash logged", throwable)
    }

    /** Upload previous session crash report if present. */
    fun reportPreviousCrashIfAny() {
        if (!lastCrashFile.exists()) return
        // A read failure counts as empty, and the file is then deleted.
        val body = runCatching { lastCrashFile.readText() }.getOrNull()?.trim().orEmpty()
        if (body.isBlank()) {
            lastCrashFile.delete()
            return
        }
        // error already requests an immediate flush, and flushAsync launches a second one. The
        // file is deleted before either upload finishes, so recovery depends on the queued entry.
        error("crash", "Recovered crash report from previous app session", detail = body.take(8000))
        lastCrashFile.delete()
        flushAsync()
    }

    /**
     * Appends the trace of each cause in the chain in turn, until a throwable has no cause.
     */
    private fun formatThrowable(throwable: Throwable): String {
        val sb = StringBuilder()
        sb.append(Log.getStackTraceString(throwable))
        var cause = throwable.cause
        while (cause != null) {
            sb.append("\nCaused by: ").append(Log.getStackTraceString(cause))
            cause = cause.cause
        }
        return sb.toString()
    }

    /**
     * Rewrites the whole file on every entry.
     */
    private suspend fun enqueueLocal(entry: PendingLogEntry) {
        flushMutex.withLock {
            val queue = readLocalQueue().toMutableList()
            queue.add(entry)
            while (queue.size > maxLocalEntries) {
                queue.removeAt(0)
            }
            writeLocalQueue(queue)
        }
    }

    /**
     * Without a token it returns before taking the lock. Entries then keep accumulating, up to the
     * 200 cap.
     */
    private suspend fun flushInternal() {
        val token = settingsRepository.getTokenSync()
        if (token.isNullOrBlank()) return

        flushMutex.withLock {
            val queue = readLocalQueue()
            if (queue.isEmpty()) return

            // With 73 queued, 50 are sent and 23 remain for a later flush.
            val batch = queue.take(50)
            val payloads = batch.map { it.toPayload() }
            val sent = postLogs(payloads)
            // A failed send leaves the queue unchanged, so the same batch is retried next time.
            // Dropping batch.size is exact because the lock stops new entries being added
            // mid-upload.
            if (sent) {
                writeLocalQueue(queue.drop(batch.size))
            }
        }
    }

    private fun postLogs(entries: List<ClientLogEntryPayload>): Boolean {
        // The token is read again here. If it has become null since flushInternal checked it,
        // nothing is sent.
        val token = settingsRepository.getTokenSync() ?: return false
        // The server URL is joined directly to the path, so it must end with a slash.
        val url = "${settingsRepository.getServerUrlSync()}api/mobile/logs.php"
        val body = gson.toJson(mapOf("entries" to entries)).toRequestBody(JSON_MEDIA)
        val request = Request.Builder()
            .url(url)
            .addHeader("Authorization", "Bearer $token")
            .post(body)
            .build()
        return try {
            // The `return false` exits postLogs, because use is inline.
            http.newCall(request).execute().use { response ->
                val text = response.body?.string().orEmpty()
                if (!response.isSuccessful) {
                    Log.w(TAG, "Log flush HTTP ${response.code}: $text")
                    return false
                }
                // Success needs both a 2xx status and a JSON body whose ok field is true. Non-JSON
                // text or a missing ok field counts as rejected.
                val json = runCatching { JsonParser.parseString(text).asJsonObject }.getOrNull()
                val ok = json?.get("ok")?.asBoolean ?: false
                if (!ok) Log.w(TAG, "Log flush rejected: $text")
                ok
            }
        } catch (e: Exception) {
            Log.w(TAG, "Log flush failed: ${e.message}")
            false
        }
    }

    private fun readLocalQueue(): List<PendingLogEntry> {
        if (!queueFile.exists()) return emptyList()
        // An unreadable or corrupt file yields an empty list. The next write then replaces its
        // contents.
        return try {
            gson.fromJson(queueFile.readText(), Array<PendingLogEntry>::class.java)?.toList() ?: emptyList()
        } catch (_: Throwable) {
            emptyList()
        }
    }

    private fun writeLocalQueue(entries: List<PendingLogEntry>) {
        queueFile.parentFile?.mkdirs()
        queueFile.writeText(gson.toJson(entries))
    }

    companion object {
        private const val TAG = "JamHeroLogs"
        private val JSON_MEDIA = "application/json; charset=utf-8".toMediaType()
    }
}
