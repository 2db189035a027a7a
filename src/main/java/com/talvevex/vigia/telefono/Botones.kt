/*
 * Draws a round call button: red with a hang-up icon when colgar is true, green with a call icon
 * otherwise. An optional caption sits below it, and an optional pulsing halo sits behind it. The
 * outer box reserves room for the halo, and the inner box carries the gradient, shadow, icon and
 * tap handling.
 */
package com.talvevex.vigia.telefono

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.scale
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Light and dark shade pairs: the light one tints the halo and starts the gradient, and the dark
 * one ends the gradient and tints the shadow.
 */
private val VerdeClaro = Color(0xFF34D399)
private val VerdeOscuro = Color(0xFF22C58B)
private val RojoClaro = Color(0xFFEF4444)
private val RojoOscuro = Color(0xFFDC2626)

@Composable
fun BotonLlamada(
    colgar: Boolean,
    texto: String? = null,
    tamano: Dp = 80.dp,
    latido: Boolean = false,
    activo: Boolean = true,
    alPulsar: () -> Unit,
) {
    val colores = if (colgar) listOf(RojoClaro, RojoOscuro) else listOf(VerdeClaro, VerdeOscuro)
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
        // The halo grows to at most 1.35 times tamano, and scale does not change layout, so this
        // box reserves that room; at 80.dp the box is 108.dp.
        Box(modifier = Modifier.size(tamano * 1.35f), contentAlignment = Alignment.Center) {
            // Declared before the button box, so the halo is drawn underneath it.
            if (latido) {
                val infinito = rememberInfiniteTransition(label = "latido")
                // Escala and brillo share the same 1100 ms spec with Restart, so they move in
                // step: as the halo grows from 1 to 1.35 it fades from 0.45 to 0. It is invisible
                // at full size, which hides the jump back to the start.
                val escala by infinito.animateFloat(
                    initialValue = 1f,
                    targetValue = 1.35f,
                    animationSpec = infiniteRepeatable(tween(1100), RepeatMode.Restart),
                    label = "escala",
                )
                val brillo by infinito.animateFloat(
                    initialValue = 0.45f,
                    targetValue = 0f,
                    animationSpec = infiniteRepeatable(tween(1100), RepeatMode.Restart),
                    label = "brillo",
                )
                Box(
                    modifier = Modifier
                        .size(tamano)
                        .scale(escala)
                        .alpha(brillo)
                        .background(colores[0], CircleShape)
                )
            }
            // When activo is false the button is dimmed and clickable ignores taps, but it stays
            // in the layout.
            Box(
                modifier = Modifier
                    .size(tamano)
                    // Before the shadow and background, so a disabled button fades as a whole.
                    .alpha(if (activo) 1f else 0.45f)
                    .shadow(10.dp, CircleShape, ambientColor = colores[1], spotColor = colores[1])
                    .background(Brush.linearGradient(colores), CircleShape)
                    .clickable(enabled = activo, onClick = { alPulsar() }),
                contentAlignment = Alignment.Center,
            ) {
                // Without texto, the spoken description falls back to "Colgar" or "Llamar". The
                // icon is white on red and dark on green.
                Icon(
                    imageVector = if (colgar) Icons.Filled.CallEnd else Icons.Filled.Call,
                    contentDescription = texto ?: if (colgar) "Colgar" else "Llamar",
                    modifier = Modifier.size(tamano * 0.45f),
                    tint = if (colgar) Color.White else Color(0xFF042F2A),
                )
            }
        }
        // Only null hides the caption; an empty texto still adds the spacer and an empty Text.
        if (texto != null) {
            Spacer(Modifier.height(2.dp))
            Text(
                text = texto,
                color = Color(0xFFE8EDF7),
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium,
                textAlign = TextAlign.Center,
            )
        }
    }
}
