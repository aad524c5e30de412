/*
 * Asks Android for a local-only Wi-Fi hotspot and passes its network name and passphrase to a
 * callback. start first releases any reservation it still holds, then keeps the new one when the
 * system reports success. stop closes that reservation. Both callbacks run on the main thread.
 */
package com.zalbefen.jamhero.jam.local

import android.annotation.SuppressLint
import android.content.Context
import android.net.wifi.WifiManager
import android.os.Handler
import android.os.Looper

/**
 * Starts Android's local-only Wi-Fi hotspot so another phone can join this
 * device. Requires the phone's own Wi-Fi radio ON.
 */
class ConductorHotspotManager(private val context: Context) {

    data class HotspotInfo(val ssid: String, val passphrase: String)

    /**
     * Non-null only while a hotspot from start is active; closing it ends the hotspot.
     */
    private var reservation: WifiManager.LocalOnlyHotspotReservation? = null

    @SuppressLint("MissingPermission")
    fun start(onReady: (HotspotInfo) -> Unit, onFailed: (String) -> Unit) {
        stop()
        val wm = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        wm.startLocalOnlyHotspot(
            object : WifiManager.LocalOnlyHotspotCallback() {
                override fun onStarted(res: WifiManager.LocalOnlyHotspotReservation) {
                    reservation = res
                    val cfg = res.softApConfiguration
                    // ssid/passphrase may be null; fall back to defaults instead of `!!`.
                    val ssid = cfg.ssid?.replace("\"", "") ?: "JamHero"
                    val pass = cfg.passphrase ?: ""
                    onReady(HotspotInfo(ssid, pass))
                }
                override fun onFailed(reason: Int) {
                    // reason is the system's failure code, passed on inside the message.
                    onFailed("Hotspot failed (code $reason). Enable Wi-Fi and try again.")
                }
            },
            Handler(Looper.getMainLooper())
        )
    }

    fun stop() {
        reservation?.close()
        reservation = null
    }
}
