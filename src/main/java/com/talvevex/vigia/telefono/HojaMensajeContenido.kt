/*
 * Builds a column where each canned reply from Molestos.respuestas is a tappable row, followed by
 * a free-text field. A tapped reply and the typed message both leave through the same enviar
 * callback. The caller owns the state that holds the draft text, so it can read or clear that
 * text.
 */
package com.talvevex.vigia.telefono

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun HojaMensajeContenido(enviar: (String) -> Unit, state: MutableState<String>) {
    Column(
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // Tapping a row sends its text unchanged; clip comes before clickable so the touch ripple
        // stays inside the rounded corners.
        Molestos.respuestas.forEach { texto ->
            Text(
                texto,
                fontSize = 16.sp,
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(10.dp))
                    .clickable { enviar(texto) }
                    .padding(horizontal = 10.dp, vertical = 12.dp)
            )
        }
        OutlinedTextField(
            value = state.value,
            onValueChange = { state.value = it.take(300) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Escribe tu mensaje…") },
            trailingIcon = {
                if (state.value.isNotBlank()) {
                    // The send icon appears only for non-blank text and sends it trimmed, so "
                    // hola " is sent as "hola".
                    IconButton(onClick = { enviar(state.value.trim()) }) {
                        Icon(Icons.AutoMirrored.Filled.Send, contentDescription = "Enviar")
                    }
                }
            }
        )
    }
}
