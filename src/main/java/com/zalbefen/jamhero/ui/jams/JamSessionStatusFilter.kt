/*
 * Session status filters, each with a display label and the value used by the API.
 */
package com.zalbefen.jamhero.ui.jams

enum class JamSessionStatusFilter(val label: String, val apiValue: String) {
    Active("Active (hide completed)", "active"),
    All("All sessions", "all"),
    Scheduled("Scheduled", "scheduled"),
    Live("Live", "live"),
    Completed("Completed", "completed"),
    Cancelled("Cancelled", "cancelled"),
    Draft("Draft", "draft"),
    ;

    companion object {
        fun fromApiValue(value: String?): JamSessionStatusFilter =
            entries.firstOrNull { it.apiValue == value?.lowercase() } ?: All
    }
}
