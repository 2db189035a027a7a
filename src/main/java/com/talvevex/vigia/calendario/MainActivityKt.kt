package com.talvevex.vigia.calendario

import android.app.Activity
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Today
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvevex.vigia.comun.BotonRedondo
import com.talvevex.vigia.comun.CabeceraVigia
import com.talvevex.vigia.comun.Pildora
import com.talvevex.vigia.comun.SobreTurquesa
import com.talvevex.vigia.comun.Suave
import com.talvevex.vigia.comun.TituloSeccion
import com.talvevex.vigia.comun.Turquesa
import com.talvevex.vigia.comun.Verde
import com.talvevex.vigia.nube.CuentaPluma

// ---------------------------------------------------------------------------
// Calendario — el mes entero a la vista
// ---------------------------------------------------------------------------

@Composable
private fun PantallaMes(
    activity: Activity, v: Int, avisoSync: String?, ir: (Vista) -> Unit
) {
    // mes is a timestamp that only selects which month is shown. It starts at now, independently
    // of elegido.
    var mes by remember { mutableLongStateOf(System.currentTimeMillis()) }
    var elegido by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // The list is reread from Almacen only when v changes. Other recompositions reuse the
    // remembered list.
    val eventos = remember(v) { Almacen.visibles(activity) }
    val delDia = eventos.filter { it.enDia(elegido) }
        .sortedWith(compareBy({ !it.todoElDia }, { it.inicio }))

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
    ) {
        CabeceraVigia(
            titulo = "Calendario",
            subtitulo = if (CuentaPluma.vinculada(activity))
                "Cifrado de extremo a extremo" else "Solo en este móvil",
            cifrado = CuentaPluma.vinculada(activity)
        ) {
            // Both state values are set to the same instant, so the grid and the selected day
            // return to today together.
            BotonRedondo(Icons.Rounded.Today, "Hoy", onClick = {
                mes = System.currentTimeMillis()
                elegido = mes
            })
            BotonRedondo(
                Icons.Rounded.Add, "Nueva",
                fondo = Turquesa,
                tinte = SobreTurquesa,
                insignia = null,
                onClick = {
                    ir(Vista.Editar(nuevoEn(elegido, "cita"), esNuevo = true))
                }
            )
        }
        Column(
            Modifier.padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
        if (avisoSync != null) {
            Text(avisoSync, color = Verde, fontSize = 13.sp)
        }
        // Picking a day also moves mes to it, so choosing a day from a neighbouring month switches
        // the grid to that month.
        MesVigia(
            mesActual = mes,
            elegido = elegido,
            eventos = eventos,
            alCambiarMes = { mes = it },
            alElegir = { elegido = it; mes = it }
        )
        // Botones para crear rápido para el día elegido.
        Row(
            Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Each pill creates an event of its type, starting on the selected day rather than
            // today.
            listOf("cita", "reunion", "tarea").forEach { tipo ->
                Pildora(
                    "Nueva ${nombreTipo(tipo).lowercase()}",
                    colorTipo(tipo),
                    iconoTipo(tipo),
                    borde = colorTipo(tipo).copy(alpha = 0.4f)
                ) { ir(Vista.Editar(nuevoEn(elegido, tipo), esNuevo = true)) }
            }
        }
        // Passing null when the day is empty hides the count, instead of showing 0.
        TituloSeccion(
            mayus(fmt("EEEE d 'de' MMMM", elegido)),
            delDia.takeIf { it.isNotEmpty() }?.size?.toString()
        )
        if (delDia.isEmpty()) {
            Text(
                "Nada este día.",
                modifier = Modifier.padding(horizontal = 4.dp),
                color = Suave,
                fontSize = 14.sp
            )
        }
        delDia.forEach { e -> FilaEvento(activity, e) { ir(Vista.Detalle(e.uid)) } }
        Spacer(Modifier.height(16.dp))
        }
    }
}
