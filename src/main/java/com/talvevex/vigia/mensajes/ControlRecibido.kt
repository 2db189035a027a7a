/*
 * Checks the action, reads the sender and key k, and hands the parsed JSON datos to
 * Extras.alRecibirControl.
 */
package com.talvevex.vigia.mensajes

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import org.json.JSONObject

/**
 * Recibe los pedidos de control y se los pasa a Extras.
 */
class ControlRecibido : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        if (intent.action != "com.talvevex.vigia.mensajes.CONTROL_RECIBIDO") return
        val numero = intent.getStringExtra("numero") ?: return
        val k = intent.getStringExtra("k") ?: return
        // Missing datos counts as an empty object; datos that isn't valid JSON discards the
        // request.
        val datos = try { JSONObject(intent.getStringExtra("datos") ?: "{}") } catch (e: Exception) { return }
        Extras.alRecibirControl(ctx, numero, k, datos)
    }
}
