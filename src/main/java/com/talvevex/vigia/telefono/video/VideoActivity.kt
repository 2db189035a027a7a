package com.talvevex.vigia.telefono.video

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView

import com.talvevex.vigia.comun.Avatar
import com.talvevex.vigia.comun.panel
import com.talvevex.vigia.comun.panel2
import com.talvevex.vigia.comun.rojoColgar
import com.talvevex.vigia.comun.suave
import com.talvevex.vigia.comun.texto
import com.talvevex.vigia.comun.turquesa

import org.webrtc.RendererCommon
import org.webrtc.SurfaceViewRenderer

/** Diálogo para añadir a otra persona a la llamada: por texto libre o eligiendo
 *  uno de los contactos con Vigía que aún no están en ella. */
@Composable
fun DialogoAnadirLlamante(
    excluirIds: Set<String>,
    alCerrar: () -> Unit,
    alElegirEnlace: (Enlace) -> Unit,
    alBuscarTexto: (String, (String?) -> Unit) -> Unit,
) {
    val ctx = LocalContext.current
    // Recomputed only when excluirIds changes, so anyone already in the call never appears in the
    // contact list.
    val disponibles = remember(excluirIds) {
        Enlaces.todos(ctx).filter { it.id !in excluirIds }
    }
    var entrada by remember { mutableStateOf("") }
    var buscando by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    AlertDialog(
        // Mientras se busca no se deja cerrar el diálogo.
        onDismissRequest = { if (!buscando) alCerrar() },
        confirmButton = {},
        dismissButton = {
            TextButton(onClick = alCerrar, enabled = !buscando) { Text("Cancelar") }
        },
        title = { Text("A\u00f1adir a la llamada") },
        text = {
            Column(
                Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Text(
                    "Invita a otra persona con Vig\u00eda (cifrado de extremo a extremo).",
                    color = suave,
                    fontSize = 13.sp,
                )
                OutlinedTextField(
                    value = entrada,
                    onValueChange = { entrada = it; error = null },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !buscando,
                    label = { Text("N\u00famero de tel\u00e9fono") },
                    singleLine = true,
                )
                Button(
                    onClick = {
                        buscando = true
                        error = null
                        // La búsqueda avisa al acabar con el error a mostrar (o null).
                        alBuscarTexto(entrada) { e ->
                            buscando = false
                            // A null result clears any earlier message, so no error line is shown.
                            error = e
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !buscando && entrada.isNotBlank(),
                ) {
                    Text(if (buscando) "Buscando\u2026" else "Invitar")
                }
                error?.let {
                    Text(it, color = rojoColgar, fontSize = 13.sp)
                }
                if (disponibles.isNotEmpty()) {
                    Text(
                        "Contactos con Vig\u00eda",
                        color = suave,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    for (e in disponibles) {
                        // A contact without a name is shown by its number, so the list never shows
                        // a blank line.
                        val nombre = Videollamada.nombreDe(ctx, e).ifBlank { e.numero }
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(12.dp))
                                .background(panel2)
                                .clickable(enabled = !buscando) { alElegirEnlace(e) }
                                .padding(horizontal = 12.dp, vertical = 10.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Avatar(nombre, null, 34.dp)
                            Spacer(Modifier.width(10.dp))
                            Column(Modifier.weight(1f)) {
                                Text(
                                    nombre,
                                    color = texto,
                                    fontSize = 14.sp,
                                    fontWeight = FontWeight.SemiBold,
                                )
                                // The number is shown as a second line only when it differs from
                                // the title, so a fallback number is not printed twice.
                                if (e.numero.isNotBlank() && e.numero != nombre) {
                                    Text(e.numero, color = suave, fontSize = 12.sp)
                                }
                            }
                            Icon(Icons.Filled.PersonAdd, null, tint = turquesa)
                        }
                    }
                }
            }
        },
        containerColor = panel,
        titleContentColor = texto,
        textContentColor = texto,
    )
}

/** Vista WebRTC de un vídeo. [enganchar] la conecta a su pista y devuelve
 *  con qué soltarla; al dejar de componerse se suelta y se libera la vista. */
@Composable
fun Renderizador(
    modifier: Modifier,
    mirror: Boolean,
    aspectFill: Boolean,
    zOrderMediaOverlay: Boolean = false,
    enganchar: (SurfaceViewRenderer) -> (() -> Unit),
) {
    val ctx = LocalContext.current
    // Remembered without keys, so aspectFill and zOrderMediaOverlay take effect only on the first
    // composition and later changes are ignored.
    val renderer = remember {
        SurfaceViewRenderer(ctx).apply {
            // SurfaceViewRenderer must be initialised with an EGL context before it can draw
            // frames.
            init(Motor.egl.eglBaseContext, null)
            setEnableHardwareScaler(true)
            setScalingType(
                if (aspectFill) RendererCommon.ScalingType.SCALE_ASPECT_FILL
                else RendererCommon.ScalingType.SCALE_ASPECT_FIT
            )
            // Z-order of a SurfaceView only takes effect if set before its surface is attached,
            // which is why it is set here, before AndroidView adds the view.
            if (zOrderMediaOverlay) setZOrderMediaOverlay(true)
        }
    }
    // Mirroring, unlike scaling, is applied on every recomposition, so it follows the current
    // parameter.
    renderer.setMirror(mirror)
    // Keyed on the remembered renderer, so enganchar runs once per renderer. A new enganchar
    // lambda passed later is not used.
    DisposableEffect(renderer) {
        val quitar = enganchar(renderer)
        // Detaching runs before release, so the track stops feeding a renderer that has already
        // been freed.
        onDispose { quitar(); renderer.release() }
    }
    AndroidView(factory = { renderer }, modifier = modifier)
}
