package com.talvevex.vigia.calendario

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ChevronLeft
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvevex.vigia.comun.BotonRedondo
import com.talvevex.vigia.comun.borde
import com.talvevex.vigia.comun.panel
import com.talvevex.vigia.comun.sobreTurquesa
import com.talvevex.vigia.comun.suave
import com.talvevex.vigia.comun.texto
import com.talvevex.vigia.comun.turquesa
import com.talvevex.vigia.nube.Evento
import java.util.Calendar

@Composable
fun MesVigia(mes: Long, seleccion: Long, eventos: List<Evento>, alCambiarMes: (Long) -> Unit, alElegir: (Long) -> Unit) {
    // Pinned to day 1 so DAY_OF_WEEK below gives the weekday the month starts on, and the arrows
    // step from day 1 of this month.
    val base = cal(mes).apply { set(Calendar.DAY_OF_MONTH, 1) }
    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(22.dp)).background(panel).border(1.dp, borde, RoundedCornerShape(22.dp)).padding(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            BotonRedondo(Icons.Rounded.ChevronLeft, "Mes anterior", tam = 36.dp) { alCambiarMes(cal(base.timeInMillis).apply { add(Calendar.MONTH, -1) }.timeInMillis) }
            Text(fmt("MMMM yyyy", base.timeInMillis).mayus(), Modifier.weight(1f), fontSize = 17.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
            BotonRedondo(Icons.Rounded.ChevronRight, "Mes siguiente", tam = 36.dp) { alCambiarMes(cal(base.timeInMillis).apply { add(Calendar.MONTH, 1) }.timeInMillis) }
        }
        Spacer(Modifier.height(8.dp))
        Row(Modifier.fillMaxWidth()) {
            listOf("L", "M", "X", "J", "V", "S", "D").forEach { Text(it, Modifier.weight(1f), color = suave, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center) }
        }
        // Celdas vacías antes del día 1, con la semana empezando en lunes
        val huecos = (base.get(Calendar.DAY_OF_WEEK) + 5) % 7
        val dias = base.getActualMaximum(Calendar.DAY_OF_MONTH)
        val hoy = System.currentTimeMillis()
        // Ceiling division over whole weeks. Example: a month starting on Sunday has DAY_OF_WEEK
        // 1, so (1 + 5) % 7 = 6 blank cells; with 31 days, (6 + 31 + 6) / 7 = 6 rows.
        val filas = (huecos + dias + 6) / 7
        repeat(filas) { fila ->
            Row(Modifier.fillMaxWidth()) {
                repeat(7) { col ->
                    val numero = fila * 7 + col - huecos + 1
                    // Every cell takes equal weight, even blank ones, so day numbers stay under
                    // their weekday letters.
                    Box(Modifier.weight(1f).height(46.dp), contentAlignment = Alignment.Center) {
                        // Numbers below 1 or above dias are the blank cells before the 1st and
                        // after the last day.
                        if (numero in 1..dias) {
                            // Built from base on each call so every cell starts from day 1 of the
                            // shown month.
                            val dia = cal(base.timeInMillis).apply { set(Calendar.DAY_OF_MONTH, numero) }.timeInMillis
                            val sel = mismoDia(dia, seleccion); val esHoy = mismoDia(dia, hoy)
                            val conEventos = eventos.filter { enDia(it, dia) }
                            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                Box(Modifier.size(34.dp).clip(CircleShape).let { if (sel) it.background(turquesa, CircleShape) else if (esHoy) it.border(1.5.dp, turquesa, CircleShape) else it }
                                    .clickable { alElegir(dia) }, contentAlignment = Alignment.Center) {
                                    // Columns 5 and 6 are Saturday and Sunday, muted unless
                                    // selected.
                                    Text(numero.toString(), color = if (sel) sobreTurquesa else if (col >= 5) suave else texto, fontSize = 14.sp, fontWeight = if (sel || esHoy) FontWeight.Bold else FontWeight.Medium)
                                }
                                // Fixed height keeps days with no dots level with days that have
                                // them.
                                Row(Modifier.height(6.dp), horizontalArrangement = Arrangement.spacedBy(2.dp), verticalAlignment = Alignment.CenterVertically) {
                                    // One dot per distinct event type, at most three; repeated
                                    // types add no dots.
                                    conEventos.map { it.tipo }.distinct().take(3).forEach { Box(Modifier.size(4.dp).background(colorTipo(it), CircleShape)) }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
