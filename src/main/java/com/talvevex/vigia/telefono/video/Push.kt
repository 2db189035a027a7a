/*
 * Registers this device's FCM token with a push server over HTTP. asegurar fetches the token
 * asynchronously. It calls registrar on a new thread when the token differs from the stored one or
 * the last successful registration is more than a day old. registrar posts the token as JSON, with
 * query parameters from Senal.autenticacion. It stores the token and time only on a successful
 * response, so failures are retried on the next asegurar.
 */
package com.talvevex.vigia.telefono.video

import android.content.Context
import android.util.Log
import com.google.firebase.messaging.FirebaseMessaging
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Registra el token FCM del teléfono en el servidor de push.
 */
object Push {
    private const val TAG = "VigiaPush"
    private const val URL = "https://video.relay.example/v1/push"

    /**
     * One shared client; the 15-second timeouts bound how long the registering thread can block.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS).readTimeout(15, TimeUnit.SECONDS).build()

    private fun prefs(ctx: Context) = ctx.getSharedPreferences("push", Context.MODE_PRIVATE)

    /** Pide el token FCM y lo registra si cambió o si el último registro tiene más de un día. */
    fun asegurar(ctx: Context) {
        // Keeps only the application context, so the listener and thread do not hold an activity.
        val app = ctx.applicationContext
        try {
            FirebaseMessaging.getInstance().token
                .addOnSuccessListener { token ->
                    val p = prefs(app)
                    // Reintentar también si pasó más de un día.
                    val pasadoUnDia = System.currentTimeMillis() - p.getLong("cuando", 0) > 86_400_000L
                    if (token != p.getString("token", null) || pasadoUnDia)
                        // execute blocks, so the request runs on its own thread rather than in the
                        // listener.
                        thread { registrar(app, token) }
                }
        } catch (e: Exception) {
            Log.w(TAG, "sin Firebase: ${e.message}")
        }
    }

    /**
     * Blocks on the network and returns true only for a successful HTTP response.
     */
    fun registrar(ctx: Context, token: String): Boolean {
        try {
            val body = JSONObject().put("token", token).toString()
                .toRequestBody("application/json".toMediaType())
            val req = Request.Builder()
                .url("$URL?${Senal.autenticacion(ctx, "push")}")
                .post(body).build()
            // use closes the response body after reading its status.
            val ok = http.newCall(req).execute().use { r -> r.isSuccessful }
            if (ok)
                prefs(ctx).edit().putString("token", token)
                    .putLong("cuando", System.currentTimeMillis()).apply()
            return ok
        } catch (e: Exception) {
            Log.w(TAG, "no se pudo registrar: ${e.message}")
            return false
        }
    }
}
