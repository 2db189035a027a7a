/*
 * Compose panel for the call's camera effects: one horizontally scrolling row of chips for each
 * Fondo entry and one for each Cara entry, with the chip that equals the current Filtros value
 * marked, plus buttons to pick another photo and to close. Taps write straight through
 * Filtros.ponerFondo and Filtros.ponerCara. Picking a photo and closing are left to the caller's
 * callbacks.
 */
package com.talvevex.vigia.telefono.video

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvevex.vigia.comun.BotonTexto
import com.talvevex.vigia.comun.Filtro
import com.talvevex.vigia.comun.panel
import com.talvevex.vigia.comun.suave

/** Efectos de la cámara en la llamada: el fondo (desenfocado, color liso o mi foto) y la cara. */
@Composable
fun PanelEfectos(elegirFoto: () -> Unit, cerrar: () -> Unit) {
    // Read once per composition and passed to every Filtros call in the click handlers.
    val ctx = LocalContext.current
    Column(
        Modifier.fillMaxWidth().padding(bottom = 10.dp).background(panel, RoundedCornerShape(18.dp)).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text("Fondo", color = suave, fontSize = 12.sp)
        // Each row keeps its own remembered scroll state, so scrolling the backgrounds does not
        // move the face row.
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            for (f in Fondo.entries) Filtro(f.texto, Filtros.fondo == f) {
                // "Mi foto" sin foto guardada pide elegirla; al guardarla queda puesta.
                if (f == Fondo.FOTO && !Filtros.archivoFoto(ctx).exists()) elegirFoto() else Filtros.ponerFondo(ctx, f)
            }
        }
        Text("Cara", color = suave, fontSize = 12.sp)
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            for (c in Cara.entries) Filtro(c.texto, Filtros.cara == c) { Filtros.ponerCara(ctx, c) }
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            // This button asks for a photo even when one is already saved, so the stored one can
            // be replaced.
            BotonTexto("Otra foto") { elegirFoto() }
            BotonTexto("Cerrar") { cerrar() }
        }
    }
}
