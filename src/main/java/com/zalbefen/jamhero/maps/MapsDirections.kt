package com.zalbefen.jamhero.maps

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.zalbefen.jamhero.data.remote.LocationPayload

/** Opens a maps app with directions to a shared location. */
object MapsDirections {
    fun openFromLocationPayload(context: Context, location: LocationPayload) {
        // The server's directions link wins; otherwise the coordinates make a plain maps query.
        val url = location.directionsUrl?.takeIf { it.isNotBlank() }
            ?: "https://www.google.com/maps/dir/?api=1&destination=${location.latitude},${location.longitude}"
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }
}
