// jam.php: sessions, open mics, invites, the live room and its recording phases, track uploads,
// the Soundbooth archive and export. The Song Builder actions live in SongBuilder.kt.
package standin.server

import com.google.gson.GsonBuilder
import java.io.ByteArrayOutputStream
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

internal const val COUNTDOWN_MS = 3000L
private const val OPEN_MIC_CAPACITY = 12
private val ACTIVE = setOf("scheduled", "live")
private val ROOM_ACTIONS = setOf(
    "go_live", "arm_recording", "start_recording", "stop_recording", "set_overdub_offset", "set_click_track",
    "enable_local_sync", "finish_session",
)
private val TRACK_ACTIONS = setOf("update_track_mix", "update_track_trim", "update_track_take_label", "delete_track")

/** The session named by session_id; members only, unless [member] is false or an open mic [audience] may look. */
internal fun Backend.jam(c: Call, member: Boolean = true, audience: Boolean = false): Jam {
    val j = jams[c.p.reqInt("session_id")] ?: fail("Jam session not found")
    if (member && c.user.id !in j.members && !(audience && j.isOpenMic)) {
        fail(if (j.isOpenMic) "Join this open mic first" else "You are not a member of this jam session")
    }
    return j
}

internal fun Backend.conductorJam(c: Call): Jam =
    jam(c).also { if (it.conductorId != c.user.id) fail("Only the conductor can do that") }

// The countdown becomes recording once the shared start epoch has passed; derived on every read.
private fun Jam.tick(n: Long) {
    if (phase == "countdown" && n >= (syncEpochMs ?: Long.MAX_VALUE)) phase = "recording"
}

private fun normalizeDate(s: String): String {
    val t = s.replace('T', ' ').take(19)
    val pattern = if (t.length == 16) "yyyy-MM-dd HH:mm" else "yyyy-MM-dd HH:mm:ss"
    return runCatching { LocalDateTime.parse(t, DateTimeFormatter.ofPattern(pattern)).format(TIME_FMT) }
        .getOrElse { fail("scheduled_at must look like 2025-06-01 19:30") }
}

// Fields the session list and the room share.
private fun Backend.jamCore(j: Jam, u: User, n: Long): LinkedHashMap<String, Any?> {
    j.tick(n)
    val directions = directionsUrl(j.lat, j.lng, j.locationName)
    return linkedMapOf(
        "id" to j.id,
        "title" to j.title,
        "genre" to j.genre,
        "tempo_bpm" to j.tempoBpm,
        "musical_key" to j.musicalKey,
        "status" to j.status,
        "session_kind" to j.kind,
        "recording_phase" to j.phase,
        "sync_epoch_ms" to j.syncEpochMs,
        "local_sync_enabled" to j.localSync,
        "export_ready" to (j.export != null),
        "is_conductor" to (j.conductorId == u.id),
        "server_time_ms" to n,
        "countdown_remaining_ms" to if (j.phase == "countdown") (j.syncEpochMs!! - n).coerceAtLeast(0) else null,
        "conductor_nickname" to user(j.conductorId).nickname,
        "location_name" to j.locationName,
        "latitude" to j.lat,
        "longitude" to j.lng,
        "directions_url" to directions,
        "has_directions" to (directions != null),
    )
}

private fun Backend.sessionPayload(j: Jam, u: User): Map<String, Any?> {
    val member = u.id in j.members
    val invited = invites.values.any { it.jamId == j.id && it.userId == u.id && it.status == "pending" }
    return jamCore(j, u, now()).apply {
        put("description", j.description)
        put("scheduled_at", j.scheduledAt)
        put("bars", j.bars)
        put("accepted_count", j.members.size - 1)
        put("is_open_mic", j.isOpenMic)
        put("participant_count", j.members.size)
        put("can_join", j.isOpenMic && !member && j.status in ACTIVE && j.members.size < OPEN_MIC_CAPACITY)
        put(
            "join_status",
            when {
                j.conductorId == u.id -> "hosting"
                member -> "joined"
                invited -> "invited"
                else -> null
            },
        )
        if (u.lat != null && j.lat != null) put("distance_km", round1(haversineKm(u.lat!!, u.lng!!, j.lat!!, j.lng!!)))
    }
}

internal fun Backend.roomPayload(j: Jam, u: User, platform: String): Map<String, Any?> {
    val n = now()
    val conductor = j.conductorId == u.id
    val android = platform == "android"
    return jamCore(j, u, n).apply {
        put("overdub_offset_ms", j.overdubOffsetMs)
        put("pending_take_label", j.pendingTakeLabel)
        put(
            "recording_elapsed_ms",
            when (j.phase) {
                "recording" -> n - j.syncEpochMs!!
                "stopped" -> ((j.stoppedAtMs ?: n) - (j.syncEpochMs ?: n)).coerceAtLeast(0)
                else -> null
            },
        )
        put("viewer_platform", platform)
        // Recording and conducting need the Android app; other clients only listen.
        put("can_record_device", android && u.id in j.members)
        put("can_conduct", conductor && android)
        put("can_publish_master", conductor)
        if (j.isOpenMic) put("audience_note", "Open mic: performers record on their phones; all hear the mix.")
        put("click_track_mode", j.clickTrackMode)
    }
}

internal fun Backend.membersPayload(j: Jam): List<Map<String, Any?>> = j.members.values.map { m ->
    val mu = user(m.userId)
    linkedMapOf(
        "user_id" to mu.id,
        "nickname" to mu.nickname,
        "primary_instrument" to mu.primaryInstrument,
        "secondary_instrument" to mu.secondaryInstrument,
        "preferred_genre" to mu.preferredGenre,
        "musicianship_level" to mu.musicianshipLevel,
        "role_assigned" to m.role,
        "client_platform" to m.platform,
    )
}

internal fun Backend.trackPayload(t: Track, base: String): Map<String, Any?> = linkedMapOf(
    "id" to t.id,
    "user_id" to t.userId,
    "nickname" to user(t.userId).nickname,
    "instrument_label" to if (t.kind == "master") "Master mix" else user(t.userId).primaryInstrument,
    "take_label" to t.takeLabel,
    "duration_ms" to t.durationMs,
    "trim_start_ms" to t.trimStartMs,
    "trim_end_ms" to t.trimEndMs,
    "sync_offset_ms" to t.syncOffsetMs,
    "status" to "ready",
    "url" to base + "files/" + t.file.name,
    "uploaded_at" to fmt(t.uploadedAt),
    "track_kind" to t.kind,
    "status_only" to false,
    "mix_gain_db" to t.gainDb,
    "mix_muted" to t.muted,
    "mix_solo" to t.solo,
)

internal fun Backend.jamTracks(j: Jam) = tracks.values.filter { it.jamId == j.id }

private fun Backend.roomState(j: Jam, c: Call, message: String? = null): Map<String, Any?> {
    j.members[c.user.id]?.platform = c.platform
    val real = jamTracks(j).map { trackPayload(it, c.base) }
    // Members still owing a stem for the current take get a status-only row ahead of their older tracks.
    val owing = if (j.take == 0) {
        emptyList()
    } else {
        val sent = jamTracks(j).filter { it.take == j.take && it.kind == "stem" }.map { it.userId }
        j.members.keys.filter { it !in sent }
    }
    val statusRows: List<Map<String, Any?>> = owing.map { uid ->
        linkedMapOf(
            "id" to 0,
            "user_id" to uid,
            "nickname" to user(uid).nickname,
            "status" to if (j.phase == "countdown" || j.phase == "recording") "recording" else "pending",
            "status_only" to true,
        )
    }
    return ok(
        "room" to roomPayload(j, c.user, c.platform),
        "members" to membersPayload(j),
        "tracks" to statusRows + real,
        "server_tracks" to real,
        "download_url" to j.export?.let { c.base + "files/" + it.name },
        "message" to message,
    )
}

private fun Backend.archive(j: Jam, c: Call, vararg extra: Pair<String, Any?>): Map<String, Any?> {
    val real = jamTracks(j).map { trackPayload(it, c.base) }
    return ok(
        "session" to roomPayload(j, c.user, c.platform),
        "members" to membersPayload(j),
        "tracks" to real,
        "server_tracks" to real,
        "export_ready" to (j.export != null),
        "download_url" to j.export?.let { c.base + "files/" + it.name },
    ).apply { putAll(extra) }
}

internal fun Backend.jamApi(c: Call): Map<String, Any?> {
    val u = c.user
    val p = c.p
    val action = p.str("action")
    // The multipart track upload is the only jam.php request without an action.
    if (action == null && "track" in c.parts) return uploadTrack(c)
    return when (action) {
        "list" -> {
            val pending = invites.values.filter { it.userId == u.id && it.status == "pending" }.mapNotNull { inv ->
                jams[inv.jamId]?.takeIf { it.status in ACTIVE }?.let { j ->
                    linkedMapOf(
                        "id" to inv.id,
                        "title" to j.title,
                        "scheduled_at" to j.scheduledAt,
                        "genre" to j.genre,
                        "conductor_nickname" to user(j.conductorId).nickname,
                        "status" to inv.status,
                    )
                }
            }
            val openMics = jams.values.filter { it.isOpenMic && it.status in ACTIVE }
                .map { sessionPayload(it, u) }
                .sortedBy { it["distance_km"] as Double? ?: Double.MAX_VALUE }
            ok(
                "sessions" to jams.values.filter { u.id in it.members }.reversed().map { sessionPayload(it, u) },
                "pending_invites" to pending,
                "open_mic_sessions" to openMics,
            )
        }
        "create", "create_solo" -> createJam(c, action)
        "join_open_mic" -> {
            val j = jam(c, member = false)
            if (!j.isOpenMic) fail("This session is not an open mic")
            if (u.id in j.members) return ok("session_id" to j.id, "message" to "You're already in ${j.title}")
            if (j.status !in ACTIVE) fail("This open mic is closed")
            if (j.members.size >= OPEN_MIC_CAPACITY) fail("This open mic is full")
            j.members[u.id] = Member(u.id, "performer", c.platform)
            ok("session_id" to j.id, "message" to "You joined ${j.title}")
        }
        "invitable_friends" -> {
            val j = p.int("session_id")?.let { jams[it] ?: fail("Jam session not found") }
            if (j != null && j.conductorId != u.id) fail("Only the conductor can invite")
            ok(
                "friends" to friendIds(u.id).map { user(it) }.map { f ->
                    val status = j?.let { s ->
                        val last = invites.values.lastOrNull { it.jamId == s.id && it.userId == f.id }
                        if (f.id in s.members) "accepted" else last?.status
                    }
                    val open = j == null || (j.status in ACTIVE && status != "pending" && status != "accepted")
                    linkedMapOf(
                        "user_id" to f.id,
                        "nickname" to f.nickname,
                        "primary_instrument" to f.primaryInstrument,
                        "preferred_genre" to f.preferredGenre,
                        "invite_status" to status,
                        "can_invite" to open,
                    )
                },
            )
        }
        "invite" -> {
            val j = conductorJam(c)
            if (j.status !in ACTIVE) fail("This jam session is already over")
            if (j.kind == "solo") fail("Solo sessions take no invites")
            val f = friendOf(u, p.int("friend_user_id"))
            if (f.id in j.members) fail("${f.nickname} is already in this jam")
            val existing = invites.values.firstOrNull { it.jamId == j.id && it.userId == f.id }
            if (existing?.status == "pending") fail("${f.nickname} is already invited")
            if (existing != null) existing.status = "pending" else addInvite(j, f.id)
            ok("session_id" to j.id, "invites_sent" to 1, "message" to "Invite sent to ${f.nickname}")
        }
        "session_invites" -> {
            val j = jam(c)
            ok(
                "invites" to invites.values.filter { it.jamId == j.id }.map { inv ->
                    val iu = user(inv.userId)
                    linkedMapOf(
                        "id" to inv.id,
                        "user_id" to iu.id,
                        "nickname" to iu.nickname,
                        "primary_instrument" to iu.primaryInstrument,
                        "status" to inv.status,
                    )
                },
            )
        }
        "respond_invite" -> {
            val inv = invites[p.reqInt("invite_id")]?.takeIf { it.userId == u.id } ?: fail("Invite not found")
            val accept = p.bool("accept") ?: fail("accept is required")
            if (inv.status != "pending") fail("This invite was already answered")
            val j = jams.getValue(inv.jamId)
            if (j.status !in ACTIVE) fail("This jam session is already over")
            inv.status = if (accept) "accepted" else "declined"
            if (accept) j.members[u.id] = Member(u.id, "member", c.platform)
            ok("session_id" to j.id, "message" to if (accept) "You joined ${j.title}" else "Invite declined")
        }
        "room_state" -> roomState(jam(c, audience = true), c)
        in ROOM_ACTIONS -> {
            val j = conductorJam(c)
            if (c.platform != "android") fail("Conductor controls require the Android app")
            if (j.status == "completed" || j.status == "cancelled") fail("This jam session has finished")
            j.tick(now())
            roomState(j, c, roomAction(j, c, action!!))
        }
        "session_archive" -> archive(jam(c, audience = true), c)
        in TRACK_ACTIONS -> {
            val j = jam(c)
            val t = tracks[p.reqInt("track_id")]?.takeIf { it.jamId == j.id } ?: fail("Track not found")
            if (t.userId != u.id && j.conductorId != u.id) fail("Only the conductor or the track's owner can change it")
            when (action) {
                "update_track_mix" -> {
                    p.dbl("mix_gain_db")?.let { t.gainDb = it.toFloat().coerceIn(-60f, 12f) }
                    p.bool("mix_muted")?.let { t.muted = it }
                    p.bool("mix_solo")?.let { t.solo = it }
                }
                "update_track_trim" -> {
                    val s = p.int("trim_start_ms") ?: fail("trim_start_ms is required")
                    val e = p.int("trim_end_ms") ?: fail("trim_end_ms is required")
                    if (s < 0 || e <= s || (t.durationMs > 0 && e > t.durationMs)) {
                        fail("Trim must keep 0 <= start < end <= ${t.durationMs} ms")
                    }
                    t.trimStartMs = s
                    t.trimEndMs = e
                }
                "update_track_take_label" -> {
                    t.takeLabel = p.text("take_label")?.take(80) ?: fail("take_label is required")
                }
                else -> {
                    tracks.remove(t.id)
                    files.remove(t.file.name)
                    pruneAssignments(j)
                }
            }
            // Any change to the tracks makes an earlier export stale.
            j.export?.let { files.remove(it.name) }
            j.export = null
            val deleted = action == "delete_track"
            val track = if (deleted) null else trackPayload(t, c.base)
            archive(j, c, "track" to track, "message" to if (deleted) "Track deleted" else "Track updated")
        }
        "export_session" -> exportSession(c)
        in SONG_BUILDER_ACTIONS -> songBuilderApi(c, action!!)
        else -> fail("Unknown action", status = 400)
    }
}

private fun Backend.addInvite(j: Jam, userId: Int) {
    val inv = Invite(nextId("invite"), j.id, userId, "pending")
    invites[inv.id] = inv
}

// Drops Song Builder assignments that point at deleted tracks.
private fun Backend.pruneAssignments(j: Jam) {
    j.plan?.sectionTakes?.values?.forEach { ids -> ids.removeAll { it !in tracks } }
}

private fun Backend.createJam(c: Call, action: String): Map<String, Any?> {
    val u = c.user
    val p = c.p
    if (!isPro(u)) {
        fail("Creating jam sessions requires JamHero Pro.", "upgrade_required" to true, "feature" to "jam_sessions")
    }
    val solo = action == "create_solo" || p.str("session_kind") == "solo"
    val openMic = !solo && (p.bool("open_mic") == true || p.str("session_kind") == "open_mic")
    val title = p.text("title")?.take(120)
        ?: if (solo) "Solo session ${fmt(now()).take(16)}" else fail("Title is required")
    val location = p.text("location_name")
    if (openMic && location == null) fail("Open mic nights need a public location (venue address).")
    val j = Jam(nextId("jam"), u.id, title, if (solo) "solo" else if (openMic) "open_mic" else "band")
    j.description = p.text("description")
    j.genre = p.text("genre") ?: u.preferredGenre
    p.text("scheduled_at")?.let { j.scheduledAt = normalizeDate(it) }
    j.locationName = location
    val lat = p.dbl("latitude")
    val lng = p.dbl("longitude")
    if (lat != null && lng != null && lat in -90.0..90.0 && lng in -180.0..180.0) {
        j.lat = lat
        j.lng = lng
    }
    j.tempoBpm = p.int("tempo_bpm")?.also { if (it !in 30..300) fail("tempo_bpm must be between 30 and 300") }
    j.musicalKey = p.text("musical_key")
    j.bars = p.int("bars")?.coerceIn(1, 64)
    // Nobody else needs to be told a solo session is open.
    if (solo) j.status = "live"
    j.members[u.id] = Member(u.id, "conductor", c.platform)
    jams[j.id] = j
    // Only friends can be invited; other ids are skipped, and invites_sent says how many went out.
    val invitees = if (solo) emptyList() else p.ints("invite_user_ids").distinct().filter { isFriend(u.id, it) }
    invitees.forEach { addInvite(j, it) }
    val what = if (solo) "Solo session" else if (openMic) "Open mic" else "Jam session"
    val message = "$what created, ${invitees.size} invite(s) sent"
    return ok("session_id" to j.id, "invites_sent" to invitees.size, "message" to message)
}

private fun Backend.roomAction(j: Jam, c: Call, action: String): String {
    val p = c.p
    return when (action) {
        "go_live" -> {
            j.status = "live"
            "Room open, members can join"
        }
        "arm_recording" -> {
            if (j.status != "live") fail("Open the room first")
            if (j.phase == "countdown" || j.phase == "recording") fail("A take is already running")
            j.phase = "armed"
            j.syncEpochMs = null
            j.stoppedAtMs = null
            "Armed, press Record to count everyone in"
        }
        "start_recording" -> {
            if (j.phase != "armed") fail("Arm recording first")
            p.int("overdub_offset_ms")?.let { j.overdubOffsetMs = it.coerceAtLeast(0) }
            j.take++
            j.pendingTakeLabel = "Take ${j.take}"
            j.phase = "countdown"
            j.syncEpochMs = now() + COUNTDOWN_MS
            "Recording starts in ${COUNTDOWN_MS / 1000} s"
        }
        "stop_recording" -> {
            if (j.phase != "countdown" && j.phase != "recording") fail("Nothing is recording")
            j.phase = "stopped"
            j.stoppedAtMs = now()
            p.text("take_label")?.let { j.pendingTakeLabel = it.take(80) }
            "${j.pendingTakeLabel} stopped, upload stems from Soundbooth"
        }
        "set_overdub_offset" -> {
            val v = p.int("overdub_offset_ms") ?: fail("overdub_offset_ms is required")
            if (v < 0) fail("overdub_offset_ms cannot be negative")
            j.overdubOffsetMs = v
            "Overdub offset set to $v ms"
        }
        "set_click_track" -> {
            val mode = p.text("click_track_mode") ?: fail("click_track_mode is required")
            if (mode !in listOf("off", "conductor", "all")) fail("click_track_mode must be off, conductor or all")
            j.clickTrackMode = mode
            "Click track: $mode"
        }
        "enable_local_sync" -> {
            j.localSync = p.bool("enabled") ?: true
            if (j.localSync) "Local sync on" else "Local sync off"
        }
        else -> {
            if (j.phase == "countdown" || j.phase == "recording") j.stoppedAtMs = now()
            j.phase = "idle"
            j.status = "completed"
            // Hero points reward showing up: the conductor and every member who sent a stem.
            val contributors = jamTracks(j).filter { it.kind == "stem" }.map { it.userId }.toSet()
            user(j.conductorId).heroPoints += 2
            (contributors - j.conductorId).forEach { user(it).heroPoints += 1 }
            "Jam session complete, ${jamTracks(j).size} track(s) saved"
        }
    }
}

private fun Backend.uploadTrack(c: Call): Map<String, Any?> {
    val j = jam(c)
    if (j.status == "cancelled") fail("This jam session was cancelled")
    val part = c.parts.getValue("track")
    if (part.bytes.isEmpty()) fail("The track file is empty")
    val kind = c.p.text("track_kind") ?: "stem"
    if (kind != "stem" && kind != "master") fail("track_kind must be stem or master")
    if (kind == "master" && j.conductorId != c.user.id) fail("Only the conductor can publish the master mix")
    val duration = c.p.int("duration_ms")?.takeIf { it >= 0 } ?: fail("duration_ms is required")
    val type = part.contentType?.substringBefore(';')?.takeIf { it.startsWith("audio/") } ?: "audio/mp4"
    val ext = part.filename?.substringAfterLast('.', "")?.takeIf { it.length in 1..5 } ?: "m4a"
    if (kind == "master") {
        // A newly published master replaces the previous one.
        jamTracks(j).filter { it.kind == "master" }.forEach { tracks.remove(it.id); files.remove(it.file.name) }
        pruneAssignments(j)
    }
    val label = c.p.text("take_label")?.take(80) ?: j.pendingTakeLabel ?: "Take ${maxOf(1, j.take)}"
    val offset = c.p.int("sync_offset_ms") ?: 0
    val file = storeFile(part.bytes, type, ext)
    val t = Track(nextId("track"), j.id, c.user.id, kind, j.take, label, duration, offset, file)
    tracks[t.id] = t
    j.export?.let { files.remove(it.name) }
    j.export = null
    return ok("session_id" to j.id, "message" to if (kind == "master") "Master mix published" else "Track uploaded")
}

// The export is a zip of the audible tracks (mute and solo applied) plus mix.json with gain, trim
// and offsets: the stand-in has no audio codec to render a real mixdown.
private fun Backend.exportSession(c: Call): Map<String, Any?> {
    val j = jam(c)
    if (j.export == null || c.p.bool("force") == true) {
        val all = jamTracks(j)
        if (all.isEmpty()) fail("Nothing to export yet, upload a track first")
        val soloed = all.any { it.solo }
        val audible = all.filter { !it.muted && (!soloed || it.solo) }
        if (audible.isEmpty()) fail("Every track is muted")
        val out = ByteArrayOutputStream()
        ZipOutputStream(out).use { zip ->
            val names = audible.mapIndexed { i, t ->
                val name = "%02d-%s-%s.%s".format(
                    i + 1, user(t.userId).nickname, t.takeLabel, t.file.name.substringAfterLast('.'),
                ).replace(Regex("[^A-Za-z0-9._-]"), "_")
                zip.putNextEntry(ZipEntry(name))
                zip.write(t.file.bytes)
                zip.closeEntry()
                linkedMapOf(
                    "file" to name, "track_id" to t.id, "track_kind" to t.kind, "mix_gain_db" to t.gainDb,
                    "trim_start_ms" to t.trimStartMs, "trim_end_ms" to t.trimEndMs, "sync_offset_ms" to t.syncOffsetMs,
                )
            }
            zip.putNextEntry(ZipEntry("mix.json"))
            val mix = mapOf("session_id" to j.id, "title" to j.title, "tempo_bpm" to j.tempoBpm, "tracks" to names)
            zip.write(GsonBuilder().setPrettyPrinting().create().toJson(mix).toByteArray())
            zip.closeEntry()
        }
        j.export?.let { files.remove(it.name) }
        j.export = storeFile(out.toByteArray(), "application/zip", "zip")
    }
    return archive(j, c, "message" to "Export ready")
}
