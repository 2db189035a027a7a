/*
 * Carries out protective actions on the device: locking and wiping through DevicePolicyManager,
 * finding the best last-known location, sounding a looping alarm and sending SMS replies. Lock and
 * wipe work only while this app's admin component is active. Every action swallows exceptions and
 * reports false, null or nothing.
 */
package com.talvevex.vigia

import android.annotation.SuppressLint
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.media.AudioManager
import android.media.Ringtone
import android.media.RingtoneManager
import android.os.Build
import android.telephony.SmsManager

/** Acciones antirrobo: bloquear, borrar (con admin), localizar, alarma, responder SMS. */
object AntiTheft {

    fun admin(ctx: Context) = ComponentName(ctx, VigiaAdminReceiver::class.java)
    private fun dpm(ctx: Context) = ctx.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager

    /**
     * Any failure reaching the policy service counts as inactive, so lock and wipe then return
     * false.
     */
    fun isAdminActive(ctx: Context): Boolean =
        try { dpm(ctx).isAdminActive(admin(ctx)) } catch (_: Exception) { false }

    fun lock(ctx: Context): Boolean = try {
        if (isAdminActive(ctx)) { dpm(ctx).lockNow(); true } else false
    } catch (_: Exception) { false }

    fun wipe(ctx: Context): Boolean = try {
        // Flags 0 request a plain factory reset; true means the request was issued.
        if (isAdminActive(ctx)) { dpm(ctx).wipeData(0); true } else false
    } catch (_: Exception) { false }

    /** Ultima ubicacion conocida mas precisa entre los proveedores activos. */
    @SuppressLint("MissingPermission")
    fun lastLocation(ctx: Context): Location? = try {
        val lm = ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Only enabled providers with a cached fix are kept, and the smallest accuracy radius
        // wins, e.g. 12 m beats 40 m; no fixes gives null.
        lm.getProviders(true).mapNotNull { lm.getLastKnownLocation(it) }
            .minByOrNull { it.accuracy }
    } catch (_: Exception) { null }

    fun mapsLink(l: Location) = "https://maps.google.com/?q=${l.latitude},${l.longitude}"

    private var ringtone: Ringtone? = null
    @Synchronized
    fun alarm(ctx: Context, on: Boolean) {
        try {
            // Stopping any previous ringtone first means on=false silences it and repeated on=true
            // never stacks alarms.
            ringtone?.stop()
            ringtone = null
            if (on) {
                val am = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                // The raised alarm volume is not restored afterwards.
                am.setStreamVolume(AudioManager.STREAM_ALARM, am.getStreamMaxVolume(AudioManager.STREAM_ALARM), 0)
                ringtone = RingtoneManager.getRingtone(ctx, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM))
                    ?.apply { isLooping = true; play() }
            }
        } catch (_: Exception) { }
    }

    fun replySms(ctx: Context, to: String?, text: String) {
        if (to.isNullOrBlank()) return
        try {
            // From API 31 the manager comes from the system service; older versions use the
            // default instance.
            val sm = if (Build.VERSION.SDK_INT >= 31) ctx.getSystemService(SmsManager::class.java)!!
            else @Suppress("DEPRECATION") SmsManager.getDefault()
            sm.sendTextMessage(to, null, text, null, null)
        } catch (_: Exception) { }
    }
}
