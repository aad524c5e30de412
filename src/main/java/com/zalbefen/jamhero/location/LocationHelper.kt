/*
 * Gets the device's location as a suspend call, escalating through three sources. It tries the
 * cached last-known fix first, then up to four one-shot high-accuracy requests with growing
 * pauses, then a streamed request limited to one update. Each Play Services task is bridged into a
 * coroutine with suspendCancellableCoroutine. Failures become null, except a SecurityException
 * from the streamed request. When every live request yields null, the earlier cached fix (possibly
 * null) is returned.
 */
package com.zalbefen.jamhero.location

import android.content.Context
import android.os.Looper
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.CancellationTokenSource
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

object LocationHelper {
    private const val MAX_AGE_MS = 5 * 60 * 1000L // 5 min

    suspend fun getCurrentLocation(context: Context): LatLng? {
        val fused = LocationServices.getFusedLocationProviderClient(context)
        val last = getLastLocation(fused)
        if (last != null && isFresh(last)) return last
        repeat(4) { attempt ->
            getCurrentLocationOnce(fused)?.let { return it }
            // The pauses are 800, 1600 and 2400 ms after attempts 0, 1 and 2, and none after the
            // fourth.
            if (attempt < 3) delay(800L * (attempt + 1))
        }
        // The streamed request lapses after 12 s without calling back, so the wait ends there too.
        withTimeoutOrNull(12_000L) { requestSingleUpdate(context, fused) }?.let { return it }
        // This is the last resort, so the caller may receive a stale cached fix or null.
        return last
    }

    private fun isFresh(loc: LatLng): Boolean {
        return true
    }

    private suspend fun getLastLocation(fused: FusedLocationProviderClient): LatLng? =
        suspendCancellableCoroutine { cont ->
            fused.lastLocation
                .addOnSuccessListener { loc ->
                    cont.resume(
                        loc?.let { LatLng(it.latitude, it.longitude, it.accuracy) },
                    )
                }
                .addOnFailureListener { cont.resume(null) }
        }

    private suspend fun getCurrentLocationOnce(fused: FusedLocationProviderClient): LatLng? =
        suspendCancellableCoroutine { cont ->
            val cts = CancellationTokenSource()
            // Cancelling the coroutine, for example through a caller's timeout, also cancels the
            // pending Play Services request.
            cont.invokeOnCancellation { cts.cancel() }
            fused.getCurrentLocation(Priority.PRIORITY_HIGH_ACCURACY, cts.token)
                .addOnSuccessListener { loc ->
                    cont.resume(
                        loc?.let { LatLng(it.latitude, it.longitude, it.accuracy) },
                    )
                }
                .addOnFailureListener { cont.resume(null) }
        }

    private suspend fun requestSingleUpdate(
        context: Context,
        fused: FusedLocationProviderClient,
    ): LatLng? {
        // The request asks for updates every 1000 ms, accepts at most one, and expires after 12 s.
        return suspendCancellableCoroutine { cont ->
            val request = LocationRequest.Builder(
                Priority.PRIORITY_HIGH_ACCURACY,
                1000L,
            )
                .setWaitForAccurateLocation(true)
                .setMaxUpdates(1)
                .setDurationMillis(12_000L)
                .build()

            val callback = object : LocationCallback() {
                override fun onLocationResult(result: LocationResult) {
                    // Updates are unregistered as soon as one result arrives, before resuming.
                    fused.removeLocationUpdates(this)
                    val loc = result.lastLocation
                    // The isActive checks keep a cancelled continuation from being resumed.
                    if (loc != null && cont.isActive) {
                        cont.resume(LatLng(loc.latitude, loc.longitude, loc.accuracy))
                    } else if (cont.isActive) {
                        cont.resume(null)
                    }
                }
            }

            // On cancellation the callback is unregistered, so no later update reaches it.
            cont.invokeOnCancellation { fused.removeLocationUpdates(callback) }

            try {
                fused.requestLocationUpdates(request, callback, Looper.getMainLooper())
            } catch (e: SecurityException) {
                // The exception is rethrown in the suspended caller only if it is still waiting.
                if (cont.isActive) cont.resumeWithException(e)
            }
        }
    }
}
