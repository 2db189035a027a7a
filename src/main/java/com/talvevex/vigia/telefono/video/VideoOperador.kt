package com.talvevex.vigia.telefono.video

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.net.Uri
import android.os.Bundle
import android.telecom.Call
import android.telecom.PhoneAccount
import android.telecom.TelecomManager
import androidx.core.content.ContextCompat

/**
 * Control del vídeo de las llamadas de la operadora (vía Telecom y VideoCall):
 * saber si la llamada ya es de vídeo, si se puede convertir y pedírselo a la
 * operadora.
 */
object VideoOperador {

    private fun tiene(ctx: Context, p: String) =
        ContextCompat.checkSelfPermission(ctx, p) == PackageManager.PERMISSION_GRANTED

    /** ¿Hay alguna SIM con VoLTE/vídeo disponible? (según las cuentas de llamada del teléfono) */
    fun disponible(ctx: Context): Boolean = try {
        // Without READ_PHONE_STATE the call accounts are never queried. That case, and any
        // exception from Telecom, gives false.
        tiene(ctx, Manifest.permission.READ_PHONE_STATE) &&
            ctx.getSystemService(TelecomManager::class.java).let { tm ->
                tm.callCapablePhoneAccounts.any { h ->
                    tm.getPhoneAccount(h)?.hasCapabilities(PhoneAccount.CAPABILITY_VIDEO_CALLING) == true
                }
            }
    } catch (e: Exception) { false }

    /** Marca con el estado de vídeo bidireccional. */
    fun llamarVideo(ctx: Context, numero: String) {
        val extras = Bundle().apply {
            // This asks Telecom to start the call already in two-way video. The audio call passes
            // an empty Bundle instead.
            putInt(TelecomManager.EXTRA_START_CALL_WITH_VIDEO_STATE, android.telecom.VideoProfile.STATE_BIDIRECTIONAL)
        }
        // placeCall is not wrapped, so a missing call permission reaches the caller as an
        // exception.
        ctx.getSystemService(TelecomManager::class.java)
            .placeCall(Uri.fromParts("tel", numero, null), extras)
    }

    /** Marca normal (audio). */
    fun llamarNormal(ctx: Context, numero: String) {
        ctx.getSystemService(TelecomManager::class.java)
            .placeCall(Uri.fromParts("tel", numero, null), Bundle())
    }

    /** ¿Ya es vídeo ese estado? */
    fun esVideo(call: Call): Boolean =
        android.telecom.VideoProfile.isVideo(call.details.videoState)

    /** ¿La llamada permite convertirse a vídeo y la red lo soporta? */
    fun puedePasarAVideo(call: Call): Boolean {
        // Both the local and the remote bidirectional capabilities are required. A call that can
        // carry video in only one direction reports false.
        return call.details.can(Call.Details.CAPABILITY_SUPPORTS_VT_LOCAL_BIDIRECTIONAL) &&
            call.details.can(Call.Details.CAPABILITY_SUPPORTS_VT_REMOTE_BIDIRECTIONAL)
    }

    /** Pide a la operadora pasar la llamada de VOZ a VÍDEO bidireccional.
     *  Devuelve null si la llamada no tiene VideoCall. */
    fun pasarAVideo(call: Call): Unit? =
        call.videoCall?.sendSessionModifyRequest(
            android.telecom.VideoProfile(android.telecom.VideoProfile.STATE_BIDIRECTIONAL)
        )

    /** Baja el vídeo (vuelve a voz). Devuelve null si la llamada no tiene VideoCall. */
    fun quitarVideo(call: Call): Unit? =
        call.videoCall?.sendSessionModifyRequest(
            android.telecom.VideoProfile(android.telecom.VideoProfile.STATE_AUDIO_ONLY)
        )

    /** Acepta una llamada entrante con vídeo bidireccional. */
    fun contestarConVideo(call: Call) {
        call.answer(android.telecom.VideoProfile.STATE_BIDIRECTIONAL)
    }

    /** Id de la cámara FRONTAL; si no hay, la primera disponible. */
    fun camaraFrontal(ctx: Context): String? = try {
        val cm = ctx.getSystemService(CameraManager::class.java)
        // The front lens is preferred, otherwise the first id in the list. An empty list or any
        // camera exception gives null.
        cm.cameraIdList.firstOrNull { id ->
            cm.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING) ==
                CameraCharacteristics.LENS_FACING_FRONT
        } ?: cm.cameraIdList.firstOrNull()
    } catch (e: Exception) { null }
}
