/*
 * Holds the fixed instrument and genre lists for dropdowns, plus a placeholder entry that marks no
 * instrument as chosen.
 */
package com.zalbefen.jamhero.data

/** Shared choices for instrument and genre dropdowns. */
object MusicianOptions {
    const val CHOOSE_INSTRUMENT = "Choose an Instrument"
    const val DEFAULT_GENRE = "Any"

    val instrumentChoices: List<String> = listOf(
        "Vocals",
        "Guitar",
        "Bass",
        "Drums",
        "Keys",
        "Piano",
        "Violin",
        "Cello",
        "Saxophone",
        "Trumpet",
        "Trombone",
        "Flute",
        "Clarinet",
        "Ukulele",
        "Banjo",
        "Mandolin",
        "Harmonica",
        "DJ",
        "Producer",
        "Other",
    )

    /**
     * DEFAULT_GENRE is the first entry, so index 0 of the genres is a real value, while index 0 of
     * instrumentDropdownOptions is the placeholder.
     */
    val genreChoices: List<String> = listOf(
        DEFAULT_GENRE,
        "Rock",
        "Blues",
        "Jazz",
        "Funk",
        "Soul",
        "R&B",
        "Country",
        "Folk",
        "Metal",
        "Punk",
        "Reggae",
        "Hip Hop",
        "Electronic",
        "Classical",
        "World",
        "Latin",
        "Gospel",
        "Indie",
        "Other",
    )

    /** Dropdown items: placeholder first, then fixed instrument list. */
    fun instrumentDropdownOptions(): List<String> = listOf(CHOOSE_INSTRUMENT) + instrumentChoices

    /**
     * False for empty or whitespace-only text and for the placeholder. Any other string counts,
     * even one missing from instrumentChoices: "Kazoo" returns true.
     */
    fun isInstrumentSelected(value: String): Boolean =
        !value.isBlank() && value != CHOOSE_INSTRUMENT
}
