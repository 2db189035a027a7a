package com.talvevex.vigia.comun

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Las apps de Vigía en este móvil: si está cada una y en qué paquete vive su actividad.
 * Cuando van todas en un mismo APK, es el paquete de la propia app; si no, el de cada una.
 */
object Familia {

    fun instalada(ctx: Context, app: AppVigia): Boolean = paquete(ctx, app) != null

    fun paqueteDe(ctx: Context, app: AppVigia): String = paquete(ctx, app) ?: app.paquete

    private fun paquete(ctx: Context, app: AppVigia): String? =
        listOf(ctx.packageName, app.paquete).firstOrNull { p ->
            try {
                ctx.packageManager.getActivityInfo(ComponentName(p, app.actividad), 0)
                true
            } catch (_: PackageManager.NameNotFoundException) {
                false
            }
        }
}

/** Las otras apps de Vigía: qué hace cada una y, si está en el móvil, un botón para abrirla. */
@Composable
fun TarjetaFamilia() {
    val ctx = LocalContext.current
    Tarjeta("Las apps de Vigía") {
        for (app in AppVigia.entries) {
            // La app en la que se está no sale.
            if (app.actividad == (ctx as? Activity)?.javaClass?.name) continue
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(app.nombre, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                    Text(app.queHace, color = suave, fontSize = 13.sp)
                }
                if (Familia.instalada(ctx, app)) {
                    BotonTexto("Abrir") {
                        ctx.startActivity(
                            Intent(Intent.ACTION_MAIN).setClassName(Familia.paqueteDe(ctx, app), app.actividad)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        )
                    }
                } else {
                    Text("No está", color = suave, fontSize = 13.sp)
                }
            }
        }
    }
}
