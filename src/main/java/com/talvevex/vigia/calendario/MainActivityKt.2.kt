package com.talvevex.vigia.calendario

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.foundation.layout.Spacer
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.talvevex.vigia.comun.AppVigia
import com.talvevex.vigia.comun.CabeceraVigia
import com.talvevex.vigia.comun.TituloSeccion
import com.talvevex.vigia.comun.suave
import com.talvevex.vigia.nube.Evento

fun unirse(act: Activity, e: Evento) {
    // Events without a video link are ignored, so nothing opens.
    if (!Evento.esEnlaceVideo(e.video)) return
    val i = Intent(Intent.ACTION_VIEW, Uri.parse(e.video)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    // On a phone the intent is pinned to the package returned by paqueteDe.
    if (Familia.telefono(act)) i.setPackage(com.talvevex.vigia.comun.Familia.paqueteDe(act, AppVigia.TELEFONO))
    // If the preferred app cannot open the link, retry with any app
    try {
        act.startActivity(i)
    } catch (e1: Exception) {
        try {
            // If the retry also fails, the error is swallowed and the tap does nothing.
            act.startActivity(i.setPackage(null))
        } catch (e2: Exception) {
        }
    }
}

@Composable
fun PantallaProximo(activity: Activity, clave: Int, ir: (Vista) -> Unit) {
    val ahora = System.currentTimeMillis()
    // The list is reloaded only when clave changes.
    val evs = remember(clave) { Almacen.visibles(activity) }
    val tareas = evs.filter { it.esTarea && !it.hecha }.sortedBy { it.inicio }
    // Events already running today are kept because the later of fin and inicio is compared with
    // today's start. At most 80 are shown.
    val proximos = evs.filter { !it.esTarea && (maxOf(it.fin, it.inicio)) >= inicioDia(ahora) }.sortedBy { it.inicio }.take(80)
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        CabeceraVigia("Calendario", "${proximos.size} próximas · ${tareas.size} tareas pendientes", cifrado = true)
        Column(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            if (tareas.isNotEmpty()) {
                TituloSeccion("Tareas pendientes")
                for (t in tareas) FilaEvento(activity, t) { ir(Vista.Detalle(t.uid)) }
            }
            if (proximos.isEmpty()) Text("No tienes nada próximo.", color = suave, modifier = Modifier.padding(8.dp))
            var ultimo = -1L
            for (e in proximos) {
                // Events that started before today are grouped under today. Because the list is
                // sorted by inicio, each day header appears once.
                val dia = inicioDia(maxOf(e.inicio, inicioDia(ahora)))
                if (dia != ultimo) {
                    ultimo = dia
                    TituloSeccion(when {
                        mismoDia(dia, ahora) -> "Hoy"
                        // 86400000 ms is 24 hours.
                        mismoDia(dia, ahora + 86400000L) -> "Mañana"
                        else -> mayus(fmt("EEEE d MMM", dia))
                    })
                }
                FilaEvento(activity, e) { ir(Vista.Detalle(e.uid)) }
            }
            Spacer(Modifier.height(16.dp))
        }
    }
}
