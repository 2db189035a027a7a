package com.talvevex.vigia.calendario

import android.app.Activity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowBack
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvevex.vigia.comun.BotonRedondo
import com.talvevex.vigia.comun.borde
import com.talvevex.vigia.comun.panel
import com.talvevex.vigia.comun.turquesa
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Lanza una sincronización en segundo plano y refleja el estado en pantalla. */
private fun pantallaCuentaSincronizar(
    scope: CoroutineScope,
    ocupadoState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    estadoState: MutableState<String>,
    ctx: Activity,
) {
    // These three run before launch, so the screen shows busy at once and any previous error is
    // cleared.
    pantallaCuentaSetOcupado(ocupadoState, true)
    pantallaCuentaSetError(errorState, null)
    pantallaCuentaSetEstado(estadoState, "Sincronizando…")
    scope.launch {
        // Blocking sync runs on the IO dispatcher; runCatching turns any exception into a Result,
        // so a failed sync reaches the code below instead of cancelling the coroutine.
        val r = withContext(Dispatchers.IO) { runCatching { Sincro.sincronizar(ctx) } }
        // Busy is cleared on both success and failure.
        pantallaCuentaSetOcupado(ocupadoState, false)
        // A failure whose message is null leaves the error unset, so nothing is shown for it.
        r.onFailure { pantallaCuentaSetError(errorState, it.message) }
        // Status is refreshed from Sincro.ultimo on every outcome, replacing "Sincronizando…".
        pantallaCuentaSetEstado(estadoState, Sincro.ultimo(ctx))
    }
}

/** Barra superior de una pantalla con botón Atrás y acciones. */
@Composable
internal fun BarraArriba(
    titulo: String,
    alVolver: () -> Unit,
    acciones: @Composable RowScope.() -> Unit = {},
) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        BotonRedondo(Icons.Rounded.ArrowBack, "Volver", onClick = { alVolver() })
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the title all leftover width, keeping the actions at the right edge;
        // long titles are cut with an ellipsis.
        Text(titulo, fontSize = 17.sp, fontWeight = FontWeight.Bold, maxLines = 1,
            overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            acciones()
        }
    }
}

/** Campo de texto con etiqueta y el estilo de la app. */
@Composable
internal fun CampoVigia(valor: String, alCambiar: (String) -> Unit, etiqueta: String, uniLinea: Boolean = true) {
    OutlinedTextField(
        value = valor, onValueChange = alCambiar, label = { Text(etiqueta) },
        singleLine = uniLinea, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp),
        minLines = if (uniLinea) 1 else 4,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Text),
        colors = OutlinedTextFieldDefaults.colors(
            focusedContainerColor = panel, unfocusedContainerColor = panel,
            focusedBorderColor = turquesa, unfocusedBorderColor = borde,
        )
    )
}
