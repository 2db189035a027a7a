package com.talvevex.vigia.calendario

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvevex.vigia.comun.CabeceraVigia
import com.talvevex.vigia.comun.FilaPermiso
import com.talvevex.vigia.comun.Tarjeta
import com.talvevex.vigia.comun.TarjetaFamilia
import com.talvevex.vigia.comun.fondo
import com.talvevex.vigia.comun.suave
import com.talvevex.vigia.nube.AgendaVigia
import com.talvevex.vigia.nube.CuentaPluma
import com.talvevex.vigia.nube.TarjetaPluma
import kotlinx.coroutines.launch

@Composable
fun PantallaCuenta(activity: Activity) {
    val scope = rememberCoroutineScope()
    // Starts from the count of the last sync, so the card shows a number before any new sync.
    var cuantos by remember { mutableStateOf(Sincro.ultimo(activity)) }
    var msg by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    var leerOk by remember { mutableStateOf(AgendaVigia.puedeLeerMovil(activity)) }
    val alarmMgr = activity.getSystemService(AlarmManager::class.java)

    fun sincronizar() {
        // Taps while a sync is running are ignored, so only one sync coroutine runs at a time.
        if (busy) return
        busy = true
        msg = "Pidiendo tus citas a Pluma ID…"
        // The scope belongs to this composable; leaving the screen cancels the sync, and the busy
        // flag is discarded with it.
        scope.launch {
            // Progress text and the count arrive through this callback, so the card updates before
            // the sync finishes.
            CuentaPluma.sincronizar(activity) { t, n -> msg = t; cuantos = n }
            // Runs only after sincronizar returns, so the button stays disabled for the whole
            // sync.
            busy = false
        }
    }

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start
    ) {
        CabeceraVigia(
            "Calendario", if (CuentaPluma.vinculada(activity)) "Pluma ID conectado" else "Sin Pluma ID",
            cifrado = CuentaPluma.vinculada(activity)
        )
        Column(Modifier.padding(horizontal = 16.dp)) {
            TarjetaPluma(
                activity = activity,
                descripcion = "Tus citas, reuniones y tareas se guardan cifradas en tu cuenta y salen también en Vigía Correo del PC.",
                cuantos = cuantos,
                operando = busy,
                resultado = msg,
                onSincronizar = { sincronizar() }
            )
            // Permisos: contactos para invitar y avisos exactos para los recordatorios.
            Tarjeta("Permisos") {
                val puedeLeer = leerOk
                FilaPermiso("Contactos", "Para invitar a tus contactos y reconocer quién te invita.", puedeLeer, "Permitir") {
                    // requestPermissions returns before the user answers, with request code 2.
                    activity.requestPermissions(arrayOf(Manifest.permission.READ_CONTACTS), 2)
                    leerOk = AgendaVigia.puedeLeerMovil(activity)
                    com.talvevex.vigia.nube.AgendaVigia.olvidar()
                }
                // canScheduleExactAlarms and the exact-alarm settings screen exist only from
                // Android 12 (S) on.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // If there is no alarm manager, the permission counts as not granted.
                    val puedeExactos = alarmMgr?.canScheduleExactAlarms() == true
                    FilaPermiso("Avisos a su hora", "Para que el aviso de una cita llegue en el minuto justo.", puedeExactos, "Permitir") {
                        // A device with no screen for this intent throws
                        // ActivityNotFoundException, and the catch turns that into a tap that does
                        // nothing.
                        try {
                            activity.startActivity(
                                Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Uri.parse("package:${activity.packageName}"))
                            )
                        } catch (e: Exception) {}
                    }
                }
            }
            Tarjeta("Cómo viajan las reuniones") {
                Text("La reunión en tu sobrecito",
                    color = fondo, fontSize = 15.sp, fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(bottom = 4.dp))
                Text("Cuando mandas una \"reunión virtual\", no se crea nada. La emites en un sobrecito cifrado que solo quienes invitaste pueden abrir — viaja por el mensajero, el administrador te cobra lo que use, y en el correo la ve solo quien entra en la \"reunión tapadita\", apenas pasa el aviso por Clave Viva.")
            }
            TarjetaFamilia()
            // Versión
            Text("Vigía Calendario ${App.version(activity)}",
                color = suave, fontSize = 12.sp,
                modifier = Modifier.padding(horizontal = 8.dp, vertical = 12.dp))
        }
    }
}
