// Song Builder (jam.php song_builder_* actions). No model writes songs here: a plan is built
// deterministically from the idea prompt's words and the session's tempo, key and members.
package standin.server

internal val SONG_BUILDER_ACTIONS = setOf(
    "song_builder_get", "song_builder_generate", "song_builder_apply", "song_builder_set_recipe",
    "song_builder_assign_take", "song_builder_unassign_take",
)

internal class Section(val name: String, val letter: String, val bars: Int, val chords: List<String>, val notes: String)

internal class Plan(
    val version: Int,
    val titleSuggestion: String,
    val mood: String,
    val styleNote: String,
    val tempoBpm: Int,
    val musicalKey: String,
    val timeSignature: String,
    val bars: Int,
    val sections: MutableList<Section>,
    val memberRoles: List<Map<String, Any?>>,
    val conductorCues: List<String>,
    var recipePattern: String,
    val ideaPrompt: String?,
) {
    val sectionTakes = linkedMapOf<String, MutableList<Int>>() // recipe label or section name -> track ids
    var appliedAt: Long? = null
}

private val NOTES = listOf("C", "C#", "D", "D#", "E", "F", "F#", "G", "G#", "A", "A#", "B")
private val MAJOR = intArrayOf(0, 2, 4, 5, 7, 9, 11)
private val MAJOR_Q = listOf("", "m", "m", "", "", "m", "dim")
private val MINOR = intArrayOf(0, 2, 3, 5, 7, 8, 10)
private val MINOR_Q = listOf("m", "dim", "", "m", "m", "", "")
private val KEY_RE = Regex("^([A-Ga-g])([#b]?)\\s*(m|min|minor|maj|major)?$")
private val PROMPT_KEY_RE = Regex("\\bin ([A-G][#b]?(?:\\s*(?:minor|major|m))?)(?![A-Za-z])")
private val PROMPT_BPM_RE = Regex("(\\d{2,3})\\s*bpm", RegexOption.IGNORE_CASE)
private val STOP = setOf(
    "the", "and", "with", "for", "that", "this", "about", "song", "jam", "into", "like", "some", "our", "bpm",
)

// name, (major degrees, minor degrees), notes; the letters follow the order: A, B, C.
private val TEMPLATES = listOf(
    Triple("Verse", listOf(1, 6, 4, 5) to listOf(1, 6, 3, 7), "Keep it sparse and leave room for the melody."),
    Triple("Chorus", listOf(4, 1, 5, 6) to listOf(6, 3, 7, 1), "Full band, biggest dynamics, sing the hook."),
    Triple("Bridge", listOf(6, 4, 1, 5) to listOf(4, 6, 7, 5), "Change the feel, then build back into the chorus."),
)

private val MOODS = listOf(
    Triple("melancholic", 72, listOf("sad", "dark", "melanch", "lonely", "rain", "blue", "moody", "minor")),
    Triple("upbeat", 124, listOf("happy", "bright", "fun", "party", "summer", "danc", "upbeat", "joy")),
    Triple("laid-back", 84, listOf("chill", "calm", "mellow", "relax", "lazy", "smooth", "sunday", "slow")),
    Triple("driving", 140, listOf("angry", "heavy", "loud", "fast", "energ", "driv", "power", "rock")),
)

private fun parseKey(s: String?): Pair<Int, Boolean>? {
    val m = KEY_RE.matchEntire(s?.trim() ?: return null) ?: return null
    val (letter, accidental, quality) = m.destructured
    val root = NOTES.indexOf(letter.uppercase()) + when (accidental) {
        "#" -> 1
        "b" -> 11
        else -> 0
    }
    return root % 12 to (quality == "m" || quality.startsWith("min"))
}

private fun chord(root: Int, minor: Boolean, degree: Int): String {
    val i = (degree - 1).mod(7)
    return NOTES[(root + (if (minor) MINOR else MAJOR)[i]) % 12] + (if (minor) MINOR_Q else MAJOR_Q)[i]
}

private fun extraSection(letter: Char, root: Int, minor: Boolean, bars: Int): Section {
    // Letters past the template (D, E, ...) get a rotation of the verse changes.
    val shift = letter - 'A'
    val degrees = TEMPLATES[0].second.let { if (minor) it.second else it.first }
    val rotated = degrees.indices.map { degrees[(it + shift) % degrees.size] }
    val chords = rotated.map { chord(root, minor, it) }
    return Section("Part $letter", letter.toString(), bars, chords, "Variation; the conductor cues its entry.")
}

private fun role(instrument: String, tempo: Int): String = when (instrument.lowercase()) {
    "drums" -> "Hold $tempo BPM and cue every section change with a fill."
    "bass" -> "Lock with the kick and outline the roots of each chord."
    "guitar", "ukulele", "banjo", "mandolin" -> "Comp the chords; add a riff to answer the hook."
    "keys", "piano" -> "Pad the harmony and voice the chords in the middle register."
    "vocals" -> "Carry the melody and write the hook for the chorus."
    "dj", "producer" -> "Build the loop bed and drop it out in the bridge."
    else -> "Answer the melody with short fills between phrases."
}

private fun Backend.generatePlan(j: Jam, prompt: String?): Plan {
    val words = prompt.orEmpty().lowercase().split(Regex("[^a-z0-9#]+")).filter { it.isNotEmpty() }
    val mood = MOODS.firstOrNull { m -> words.any { w -> m.third.any { w.startsWith(it) } } }
    val moodName = mood?.first ?: "groovy"
    val tempo = j.tempoBpm
        ?: prompt?.let { PROMPT_BPM_RE.find(it) }?.groupValues?.get(1)?.toInt()?.takeIf { it in 40..240 }
        ?: mood?.second ?: 100
    val key = parseKey(j.musicalKey)
        ?: prompt?.let { PROMPT_KEY_RE.find(it) }?.let { parseKey(it.groupValues[1]) }
        ?: (if (moodName == "melancholic") 9 to true else 0 to false)
    val (root, minor) = key
    val keyName = NOTES[root] + if (minor) "m" else ""
    val timeSig = when {
        "waltz" in words || prompt.orEmpty().contains("3/4") -> "3/4"
        prompt.orEmpty().contains("6/8") -> "6/8"
        else -> "4/4"
    }
    val bars = j.bars ?: 8
    val sections = TEMPLATES.mapIndexed { i, (name, degrees, notes) ->
        val letter = ('A' + i).toString()
        val chords = (if (minor) degrees.second else degrees.first).map { chord(root, minor, it) }
        Section(name, letter, if (name == "Bridge") maxOf(4, bars / 2) else bars, chords, notes)
    }.toMutableList()
    val jazz = j.genre.equals("jazz", true) || "jazz" in words || "aaba" in words
    val recipe = if (jazz) "AABA" else "ABABCB"
    val titleWords = words.filter { it.length >= 3 && it !in STOP && it.all(Char::isLetter) }.take(3)
    val title = titleWords.joinToString(" ") { it.replaceFirstChar(Char::uppercase) }
        .ifEmpty { "${j.genre ?: "Open"} jam in $keyName" }
    val dynamics = mapOf("A" to "play softly", "B" to "play full out", "C" to "change the feel")
    val roles = j.members.keys.map { uid ->
        val mu = user(uid)
        linkedMapOf(
            "user_id" to uid,
            "nickname" to mu.nickname,
            "instrument" to mu.primaryInstrument,
            "musicianship_level" to mu.musicianshipLevel,
            "overview" to role(mu.primaryInstrument, tempo) +
                if (mu.musicianshipLevel == "beginner") " Keep parts simple." else "",
            "sections" to sections.associate { s ->
                s.name to "${dynamics[s.letter] ?: "follow the conductor"} over ${s.chords.joinToString(" ")}"
            },
        )
    }
    return Plan(
        version = (j.plan?.version ?: 0) + 1,
        titleSuggestion = title,
        mood = moodName,
        styleNote = "$moodName ${j.genre ?: ""} feel at $tempo BPM in $keyName".replace("  ", " ") +
            (prompt?.let { ", from the idea \"$it\"" } ?: ""),
        tempoBpm = tempo,
        musicalKey = keyName,
        timeSignature = timeSig,
        bars = bars,
        sections = sections,
        memberRoles = roles,
        conductorCues = listOf(
            "Count in at $tempo BPM ($timeSig)",
            "Recipe $recipe: cue each change one bar early",
            "Bring the bridge down, then build into the last chorus",
            "End together on the one after the final section",
        ),
        recipePattern = recipe,
        ideaPrompt = prompt,
    )
}

private fun recipeMap(pl: Plan): List<Map<String, Any?>> {
    val counts = HashMap<Char, Int>()
    return pl.recipePattern.map { ch ->
        val s = pl.sections.first { it.letter == ch.toString() }
        val n = (counts[ch] ?: 0) + 1
        counts[ch] = n
        linkedMapOf("letter" to s.letter, "type" to s.name, "number" to n, "label" to "${s.name} $n")
    }
}

private fun Backend.takePayload(t: Track) = linkedMapOf(
    "recording_id" to t.id,
    "take_label" to t.takeLabel,
    "user_id" to t.userId,
    "nickname" to user(t.userId).nickname,
    "instrument_label" to user(t.userId).primaryInstrument,
    "duration_ms" to t.durationMs,
)

private fun Backend.planPayload(pl: Plan) = linkedMapOf(
    "version" to pl.version,
    "source" to "template",
    "title_suggestion" to pl.titleSuggestion,
    "mood" to pl.mood,
    "style_note" to pl.styleNote,
    "tempo_bpm" to pl.tempoBpm,
    "musical_key" to pl.musicalKey,
    "time_signature" to pl.timeSignature,
    "bars_per_section_default" to pl.bars,
    "progression" to pl.sections.first().chords,
    "sections" to pl.sections.map {
        mapOf("name" to it.name, "letter" to it.letter, "bars" to it.bars, "chords" to it.chords, "notes" to it.notes)
    },
    "member_roles" to pl.memberRoles,
    "conductor_cues" to pl.conductorCues,
    "section_takes" to pl.sectionTakes.mapValues { (_, ids) -> ids.mapNotNull { tracks[it] }.map { takePayload(it) } },
    "recipe_pattern" to pl.recipePattern,
    "recipe_map" to recipeMap(pl),
    "idea_prompt" to pl.ideaPrompt,
    "applied_at" to pl.appliedAt?.let(::fmt),
)

internal fun Backend.songBuilderApi(c: Call, action: String): Map<String, Any?> {
    val j = if (action == "song_builder_get") jam(c) else conductorJam(c)
    val p = c.p
    fun plan() = j.plan ?: fail("Generate a plan first")
    val message: String? = when (action) {
        "song_builder_get" -> null
        "song_builder_generate" -> {
            j.plan = generatePlan(j, p.text("idea_prompt")?.take(200))
            "Plan generated"
        }
        "song_builder_apply" -> {
            val pl = plan()
            j.tempoBpm = pl.tempoBpm
            j.musicalKey = pl.musicalKey
            j.bars = pl.bars
            pl.appliedAt = now()
            "Applied to session: ${pl.tempoBpm} BPM in ${pl.musicalKey}"
        }
        "song_builder_set_recipe" -> {
            val pl = plan()
            val pattern = p.text("recipe_pattern")?.uppercase()?.filter { it in 'A'..'Z' }.orEmpty()
            if (pattern.isEmpty() || pattern.length > 26) fail("Enter a recipe pattern of 1-26 letters, e.g. AABA")
            val (root, minor) = parseKey(pl.musicalKey) ?: (0 to false)
            pattern.toSet().sorted().filter { l -> pl.sections.none { it.letter == l.toString() } }
                .forEach { pl.sections += extraSection(it, root, minor, pl.bars) }
            pl.recipePattern = pattern
            val valid = recipeMap(pl).map { it["label"] } + pl.sections.map { it.name }
            pl.sectionTakes.keys.retainAll { it in valid }
            "Recipe saved"
        }
        else -> {
            val pl = plan()
            val name = p.text("section_name") ?: fail("section_name is required")
            val entries = recipeMap(pl)
            val section = pl.sections.firstOrNull { it.name == name }?.letter
                ?: entries.firstOrNull { it["label"] == name }?.get("letter")
                ?: fail("Unknown section $name")
            p.text("section_letter")?.let { if (!it.equals(section as String, true)) fail("$name is not section $it") }
            val id = p.reqInt("recording_id")
            val t = tracks[id]?.takeIf { it.jamId == j.id && it.kind == "stem" }
                ?: fail("Take not found in this session")
            val list = pl.sectionTakes.getOrPut(name) { mutableListOf() }
            if (action == "song_builder_assign_take") {
                if (id !in list) list += id
                "${t.takeLabel} assigned to $name"
            } else {
                if (!list.remove(id)) fail("${t.takeLabel} is not assigned to $name")
                if (list.isEmpty()) pl.sectionTakes.remove(name)
                "${t.takeLabel} removed from $name"
            }
        }
    }
    return ok(
        "plan" to j.plan?.let { planPayload(it) },
        "members" to membersPayload(j),
        "session" to roomPayload(j, c.user, c.platform),
        "is_conductor" to (j.conductorId == c.user.id),
        "has_plan" to (j.plan != null),
        "ai_available" to false,
        "available_takes" to jamTracks(j).filter { it.kind == "stem" }.map { takePayload(it) },
        "source" to "template",
        "message" to message,
    )
}
