// Stand-in for Google Play services location (com.google.android.gms.location), which cannot run
// without Play services: it serves the members LocationHelper calls from the platform
// android.location.LocationManager (set by Robolectric's ShadowLocationManager in tests). The Task
// classes are the real ones from play-services-tasks.
package com.google.android.gms.location

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import com.google.android.gms.tasks.CancellationToken
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

@SuppressLint("MissingPermission")
class FusedLocationProviderClient internal constructor(context: Context) {
    private val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val listeners = mutableMapOf<LocationCallback, LocationListener>()

    /** The newest fix any enabled provider holds, or null. */
    val lastLocation: Task<Location?>
        get() = Tasks.forResult(newestKnown())

    /**
     * Ignores priority and token and returns the newest cached fix, whereas Play services obtains
     * a current fix.
     */
    fun getCurrentLocation(priority: Int, token: CancellationToken?): Task<Location?> =
        Tasks.forResult(newestKnown())

    fun requestLocationUpdates(request: LocationRequest, callback: LocationCallback, looper: Looper): Task<Void?> {
        val listener = LocationListener { callback.onLocationResult(LocationResult(listOf(it))) }
        listeners[callback] = listener
        // Always GPS, whatever the request's priority.
        manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.intervalMillis, 0f, listener, looper)
        return Tasks.forResult(null)
    }

    fun removeLocationUpdates(callback: LocationCallback): Task<Void?> {
        listeners.remove(callback)?.let { manager.removeUpdates(it) }
        return Tasks.forResult(null)
    }

    private fun newestKnown(): Location? = manager.getProviders(true)
        .mapNotNull { manager.getLastKnownLocation(it) }
        .maxByOrNull { it.time }
}

object LocationServices {
    @JvmStatic
    fun getFusedLocationProviderClient(context: Context) = FusedLocationProviderClient(context)
}

open class LocationCallback {
    open fun onLocationResult(result: LocationResult) {}
}

class LocationResult(val locations: List<Location>) {
    val lastLocation: Location? get() = locations.lastOrNull()
}

object Priority {
    const val PRIORITY_HIGH_ACCURACY = 100
}

class LocationRequest private constructor(val priority: Int, val intervalMillis: Long) {
    class Builder(private val priority: Int, private val intervalMillis: Long) {
        // The fused provider's tuning options mean nothing to LocationManager: accepted, not used.
        fun setWaitForAccurateLocation(wait: Boolean) = this
        fun setMaxUpdates(max: Int) = this
        fun setDurationMillis(millis: Long) = this
        fun build() = LocationRequest(priority, intervalMillis)
    }
}
