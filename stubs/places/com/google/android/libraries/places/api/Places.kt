// Stand-in for Google Places (com.google.android.libraries.places): no served Places version has
// initialize(Context, String), the one call JamHero makes. It only records that Places was set up.
package com.google.android.libraries.places.api

import android.content.Context

object Places {
    private var apiKey: String? = null

    @JvmStatic
    fun initialize(context: Context, apiKey: String) {
        this.apiKey = apiKey
    }
}
