package com.talvevex.vigia.calendario

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvevex.vigia.nube.Evento

// Círculo con la inicial, de color estable según el texto.
@Composable
fun Inicial(nombre: String, tamano: Int = 38) {
    // Lowercasing gives "Ana" and "ana" the same color.
    val clave = nombre.lowercase()
    // Masking the sign bit keeps the index non-negative even when hashCode() is negative, so the
    // same name always maps to the same color.
    val color = coloresAvatar[(clave.hashCode() and 0x7fffffff) % coloresAvatar.size]
    Box(
        modifier = Modifier.size(tamano.dp).background(color.copy(alpha = 0.18f), CircleShape)
            .border(1.dp, color.copy(alpha = 0.5f), CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        // A blank name shows "?"; the default size 38 gives text of about 15.8sp.
        Text(
            nombre.trim().firstOrNull()?.toString()?.uppercase() ?: "?",
            color = color, fontSize = (tamano / 2.4).sp, fontWeight = FontWeight.Bold,
        )
    }
}
