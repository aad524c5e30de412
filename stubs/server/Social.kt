// musician.php (profile, location, discovery, swipes, friends), chat.php and gig.php.
package standin.server

internal fun Backend.musicianApi(c: Call): Map<String, Any?> {
    val u = c.user
    val p = c.p
    return when (p.str("action")) {
        "bootstrap" -> ok(
            "user" to apiUser(u),
            "profile" to profile(u, c.base),
            "maps" to linkedMapOf(
                "api_key" to null,
                "map_id" to null,
                "default_lat" to 43.6532,
                "default_lng" to -79.3832,
                "default_zoom" to 12,
                "discovery_radius_km" to 25.0,
            ),
            "instruments" to INSTRUMENTS,
            "genres" to GENRES,
            "musicianship_levels" to LEVELS,
            "subscription" to subscription(u),
            "meeting_safety" to safety(u, c.base),
            "location_status" to locationStatus(u, c.base),
            "terms" to terms(u, c.base),
            "session" to sessionPolicy(c.token),
        )
        "go_online", "update_location" -> {
            val lat = p.dbl("latitude")
            val lng = p.dbl("longitude")
            if (lat == null || lng == null || lat !in -90.0..90.0 || lng !in -180.0..180.0) {
                fail("Valid latitude and longitude are required")
            }
            u.lat = lat
            u.lng = lng
            u.accuracyM = p.dbl("accuracy_m")
            p.bool("looking_now")?.let { u.lookingNow = it }
            u.locationUpdatedAt = now()
            if (p.str("action") == "update_location") return ok("message" to "Location updated")
            u.online = true
            ok("location_status" to locationStatus(u, c.base))
        }
        "go_offline" -> {
            u.online = false
            u.lookingNow = false
            ok("location_status" to locationStatus(u, c.base))
        }
        "set_location_privacy_mode" -> {
            val mode = p.text("location_privacy_mode") ?: p.text("privacy_mode")
                ?: fail("location_privacy_mode is required")
            if (mode !in PRIVACY_MODES) fail("Unknown privacy mode '$mode' (use ${PRIVACY_MODES.joinToString()})")
            u.privacyMode = mode
            ok("location_status" to locationStatus(u, c.base))
        }
        "dismiss_meeting_safety" -> {
            u.safetyDismissed = true
            ok("meeting_safety" to safety(u, c.base))
        }
        "accept_terms" -> {
            if (p.bool("accept_terms") != true) fail("Tick the box to accept the User Agreement")
            u.termsVersion = termsVersion
            u.termsAcceptedAt = now()
            ok("terms" to terms(u, c.base))
        }
        "update_profile" -> {
            p.str("nickname")?.let { u.nickname = it.ifBlank { fail("Nickname cannot be empty") }.take(40) }
            p.str("bio")?.let { u.bio = it.take(500).ifBlank { null } }
            p.text("preferred_genre")?.let { u.preferredGenre = it }
            p.text("primary_instrument")?.let { u.primaryInstrument = it }
            p.str("secondary_instrument")?.let { u.secondaryInstrument = it.ifBlank { null } }
            p.text("musicianship_level")?.let {
                if (it !in LEVELS) fail("Musicianship level must be one of ${LEVELS.joinToString()}")
                u.musicianshipLevel = it
            }
            p.bool("is_discoverable")?.let { u.discoverable = it }
            ok("message" to "Profile saved")
        }
        "nearby", "swipe_queue" -> {
            val lat = p.dbl("latitude") ?: u.lat ?: fail("latitude and longitude are required")
            val lng = p.dbl("longitude") ?: u.lng ?: fail("latitude and longitude are required")
            val radius = (p.dbl("radius_km") ?: 25.0).coerceIn(0.5, 20000.0)
            val queue = p.str("action") == "swipe_queue"
            val found = users.values.asSequence()
                .filter { it.id != u.id && it.discoverable && it.online && it.lat != null }
                .filter { it.privacyMode != "hidden" && (it.privacyMode != "friends_only" || isFriend(u.id, it.id)) }
                .filter { !queue || (!isFriend(u.id, it.id) && Pair(u.id, it.id) !in swipes) }
                .map { it to distanceKm(lat, lng, it)!! }
                .filter { it.second <= radius }
                .sortedBy { it.second }
                .take(if (queue) (p.int("limit") ?: 20).coerceIn(1, 50) else 200)
                .map { musician(u, it.first, c.base, lat, lng) }
                .toList()
            if (queue) ok("queue" to found) else ok("musicians" to found, "count" to found.size)
        }
        "swipe" -> {
            val target = user(p.int("target_user_id") ?: fail("target_user_id is required"))
            if (target.id == u.id) fail("You cannot swipe on yourself")
            val act = p.str("swipe_action")?.lowercase()
            if (act != "like" && act != "pass") fail("swipe_action must be like or pass")
            swipes[Pair(u.id, target.id)] = act
            // A like answered by an earlier like from the other side makes them friends.
            val matched = act == "like" && swipes[Pair(target.id, u.id)] == "like"
            if (matched) friends += Pair(minOf(u.id, target.id), maxOf(u.id, target.id))
            ok("matched" to matched)
        }
        "matches" -> ok("matches" to friendIds(u.id).map { musician(u, user(it), c.base) })
        "friend" -> {
            val f = friendOf(u, p.int("friend_user_id"))
            ok(
                "friend" to musician(u, f, c.base).apply {
                    put("media", media.values.filter { it.ownerId == f.id }.map { mediaPayload(it, c.base) })
                },
                "quota" to chatQuota(u),
            )
        }
        "discover_preview" -> {
            val t = user(p.int("target_user_id") ?: fail("target_user_id is required"))
            if (t.id != u.id && !t.discoverable && !isFriend(u.id, t.id)) fail("This musician is not discoverable")
            val unlocked = t.id == u.id || isFriend(u.id, t.id) || isPro(u)
            val photos = mediaOf(t.id, "photo")
            val audio = mediaOf(t.id, "audio")
            ok(
                "profile" to musician(u, t, c.base),
                "unlocked" to unlocked,
                "photo_count" to photos.size,
                "audio_count" to audio.size,
                "gallery" to if (unlocked) photos.map { mediaPayload(it, c.base) } else emptyList(),
                "audio" to if (unlocked) audio.map { mediaPayload(it, c.base) } else emptyList(),
                "discovery_zones" to listOf(
                    Triple("near_me", "Near me", 5.0), Triple("city", "City", 15.0), Triple("county", "County", 35.0),
                    Triple("province", "Province", 75.0), Triple("country", "Country", 100.0),
                    Triple("world", "World", 100.0),
                ).map { (id, label, km) -> linkedMapOf("id" to id, "label" to label, "km" to km) },
            )
        }
        else -> fail("Unknown action", status = 400)
    }
}

internal fun Backend.friendOf(u: User, id: Int?): User {
    val f = user(id ?: fail("friend_user_id is required"))
    if (!isFriend(u.id, f.id)) fail("You are not friends with this musician")
    return f
}

internal fun Backend.chatApi(c: Call): Map<String, Any?> {
    val u = c.user
    return when (c.p.str("action")) {
        "history" -> {
            val f = friendOf(u, c.p.int("friend_user_id"))
            val since = c.p.int("since_id") ?: 0
            val list = messages.filter {
                it.id > since && ((it.from == u.id && it.to == f.id) || (it.from == f.id && it.to == u.id))
            }.takeLast(500).map {
                linkedMapOf(
                    "id" to it.id,
                    "sender_user_id" to it.from,
                    "body" to it.body,
                    "created_at" to fmt(it.createdAt),
                    "is_mine" to (it.from == u.id),
                )
            }
            ok("messages" to list, "quota" to chatQuota(u))
        }
        "send" -> {
            val f = friendOf(u, c.p.int("friend_user_id"))
            val body = c.p.text("body") ?: fail("Message is empty")
            if (body.length > 2000) fail("Message is too long (2000 characters max)")
            if (chatQuota(u)["can_send"] != true) {
                fail(
                    "Daily free chat limit reached ($freeChatDailyLimit messages). Upgrade to Pro for unlimited chat.",
                    "upgrade_required" to true,
                    "quota" to chatQuota(u),
                )
            }
            val m = Message(nextId("message"), u.id, f.id, body, now()).also { messages += it }
            ok("message_id" to m.id, "quota" to chatQuota(u))
        }
        else -> fail("Unknown action", status = 400)
    }
}

internal fun Backend.gigApi(c: Call): Map<String, Any?> {
    val u = c.user
    val action = c.p.str("action")
    if (action !in listOf("list_open", "list_mine", "create", "apply")) fail("Unknown action", status = 400)
    if (!isPro(u)) fail("The gig board requires JamHero Pro.", "upgrade_required" to true, "feature" to "gigs")
    fun payload(g: Gig) = linkedMapOf(
        "id" to g.id,
        "title" to g.title,
        "description" to g.description,
        "genre" to g.genre,
        "instrument_needed" to g.instrumentNeeded,
        "pay_amount" to g.payAmount,
        "pay_currency" to "CAD",
        "gig_datetime" to g.gigDatetime,
        "location_name" to g.locationName,
        "min_hero_points" to g.minHeroPoints,
        "status" to g.status,
        "poster_nickname" to user(g.posterId).nickname,
        "my_application_status" to g.applications[u.id],
        "pending_applications" to if (g.posterId == u.id) g.applications.values.count { it == "pending" } else null,
    )
    return when (action) {
        "list_open" -> {
            ok("gigs" to gigs.values.filter { it.status == "open" && it.posterId != u.id }.reversed().map(::payload))
        }
        "list_mine" -> ok("gigs" to gigs.values.filter { it.posterId == u.id }.reversed().map(::payload))
        "create" -> {
            val title = c.p.text("title") ?: fail("Title is required")
            val pay = c.p.dbl("pay_amount") ?: fail("pay_amount is required")
            if (pay < 0) fail("pay_amount cannot be negative")
            val g = Gig(nextId("gig"), u.id, title.take(120)).apply {
                description = c.p.text("description")
                genre = c.p.text("genre")
                instrumentNeeded = c.p.text("instrument_needed")
                payAmount = pay
                gigDatetime = c.p.text("gig_datetime")
                locationName = c.p.text("location_name")
                minHeroPoints = (c.p.dbl("min_hero_points") ?: 0.0).coerceAtLeast(0.0)
            }
            gigs[g.id] = g
            ok("message" to "Gig posted")
        }
        else -> {
            val g = gigs[c.p.reqInt("gig_id")] ?: fail("Gig not found")
            if (g.posterId == u.id) fail("You cannot apply to your own gig")
            if (g.status != "open") fail("This gig is no longer open")
            if (u.id in g.applications) fail("You already applied to this gig")
            if (u.heroPoints < g.minHeroPoints) fail("This gig needs at least ${g.minHeroPoints} hero points")
            g.applications[u.id] = "pending"
            ok("message" to "Application sent to ${user(g.posterId).nickname}")
        }
    }
}
