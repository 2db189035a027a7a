package com.talvevex.vigia.telefono.video

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Toast

/**
 * Recibe la vuelta del navegador, la pasa a CuentaVigia en un hilo aparte,
 * muestra el resultado y vuelve a la pantalla principal de la app.
 */
class PlumaVueltaActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val uri = intent?.data
        // The activity finishes at once, so the thread and the toast use the application context.
        val ctx = applicationContext
        if (uri != null) {
            // The result is handled off the main thread, and the toast is posted back to the main
            // looper.
            Thread {
                val msg = CuentaVigia.vuelta(ctx, uri)
                Handler(Looper.getMainLooper()).post {
                    Toast.makeText(ctx, msg, Toast.LENGTH_LONG).show()
                }
            }.apply { name = "vigia-pluma" }.start()
        }
        // Volver a la pantalla principal; si falla, a la de inicio del paquete.
        val volver = Intent().setClassName(
            packageName, "com.talvevex.vigia.telefono.MainActivity",
        ).addFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK or
                Intent.FLAG_ACTIVITY_REORDER_TO_FRONT,
        )
        // If MainActivity cannot start, the package launch intent is tried. If there is none,
        // nothing opens.
        try { startActivity(volver) } catch (_: Exception) {
            packageManager.getLaunchIntentForPackage(packageName)?.let {
                startActivity(it.addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_REORDER_TO_FRONT,
                ))
            }
        }
        // Always finishes, even when there is no URI.
        finish()
    }
}
