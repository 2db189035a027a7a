/*
 * Holds reusable Compose content lambdas that draw fixed Spanish labels and Material icons. Each
 * one is stored as a property of a nested singleton, so it is created once when that object
 * initializes, and the same lambda instance is handed out every time it is read. Two function
 * shapes appear. Lambdas with a RowScope receiver can only be invoked inside a RowScope, which
 * matches content slots typed that way, such as those of Material 3 buttons. Plain () -> Unit
 * lambdas fit slots without a receiver.
 */
package com.talvevex.vigia.mensajes

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.talvevex.vigia.comun.rojo
import com.talvevex.vigia.comun.turquesa

/**
 * Because this is an object, the nested object's properties are initialized lazily on first
 * access, and that happens once per process.
 */
object ComposableSingletons {
    object MainActivityEtiquetas {
        /**
         * The RowScope receiver is not used by Text here; it only fixes the lambda's type so it
         * can be passed where a RowScope content lambda is required.
         */
        internal val desbloquear: @Composable RowScope.() -> Unit = { Text("Desbloquear") }
        internal val usarParaSms: @Composable RowScope.() -> Unit = { Text("Usar Vigía Mensajes para los SMS") }
        internal val activar: @Composable RowScope.() -> Unit = { Text("Activar") }
        internal val permitir: @Composable RowScope.() -> Unit = { Text("Permitir") }
        internal val cerrar: @Composable RowScope.() -> Unit = { Text("Cerrar") }
        /**
         * This has no receiver, unlike the action labels above, so it cannot be passed to a
         * RowScope-typed slot without wrapping.
         */
        internal val tituloTemporales: @Composable () -> Unit = { Text("Mensajes temporales") }
        /**
         * This has the same text as tituloTemporales but is a separate instance, so editing one does
         * not change the other. The same holds for noAbrirPeligroso, noAbrir and noAbrirComprobando.
         */
        internal val mensajesTemporales: @Composable () -> Unit = { Text("Mensajes temporales") }
        internal val salirDelGrupo: @Composable () -> Unit = { Text("Salir del grupo") }
        internal val marcarSpam: @Composable () -> Unit = { Text("Marcar como spam") }
        internal val marcarPublicidad: @Composable () -> Unit = { Text("Marcar como publicidad") }
        internal val anadirAContactos: @Composable () -> Unit = { Text("Añadir a contactos") }
        internal val borrarConversacion: @Composable () -> Unit = { Text("Borrar la conversación") }
        /**
         * This shows the same text as activar but is its own instance, so the two can be changed
         * independently.
         */
        internal val activarTemporales: @Composable RowScope.() -> Unit = { Text("Activar") }
        internal val cancelar: @Composable RowScope.() -> Unit = { Text("Cancelar") }
        internal val fotoOVideo: @Composable () -> Unit = { Text("Foto o vídeo") }
        /**
         * A null contentDescription marks the icon as decorative for accessibility services. Any
         * spoken meaning must therefore come from a text label shown next to it, such as
         * fotoOVideo.
         */
        internal val iconoFoto: @Composable () -> Unit = {
            Icon(
                imageVector = Icons.Filled.Image, contentDescription = null,
                tint = turquesa
            )
        }
        internal val documento: @Composable () -> Unit = { Text("Documento o archivo") }
        internal val iconoDocumento: @Composable () -> Unit = {
            Icon(
                imageVector = Icons.Filled.AttachFile, contentDescription = null,
                tint = turquesa
            )
        }
        internal val notaDeVideo: @Composable () -> Unit = { Text("Nota de vídeo") }
        internal val iconoVideo: @Composable () -> Unit = {
            Icon(
                imageVector = Icons.Filled.Videocam, contentDescription = null,
                tint = turquesa
            )
        }
        internal val compartir: @Composable () -> Unit = { Text("Compartir") }
        /**
         * No tint is given, so Icon uses its default tint from LocalContentColor rather than the
         * turquesa used by the other three icons.
         */
        internal val iconoCompartir: @Composable () -> Unit = {
            Icon(imageVector = Icons.Filled.Share, contentDescription = null)
        }
        internal val copiar: @Composable () -> Unit = { Text("Copiar") }
        internal val esEstafa: @Composable () -> Unit = { Text("¿Es una estafa?") }
        internal val reintentar: @Composable () -> Unit = { Text("Reintentar") }
        internal val borrarParaLosDos: @Composable () -> Unit = { Text("Borrar para los dos") }
        internal val noAbrirPeligroso: @Composable RowScope.() -> Unit = { Text("No abrir") }
        internal val noAbrir: @Composable RowScope.() -> Unit = { Text("No abrir") }
        /**
         * This is the only label here with an explicit color. All other Text calls take the color
         * from the surrounding content color.
         */
        internal val abrirDeTodosModos: @Composable RowScope.() -> Unit = { Text("Abrir de todos modos", color = rojo) }
        internal val abrir: @Composable RowScope.() -> Unit = { Text("Abrir") }
        internal val noAbrirComprobando: @Composable RowScope.() -> Unit = { Text("No abrir") }
        internal val para: @Composable () -> Unit = { Text("Para: nombre o número") }
        internal val escribir: @Composable RowScope.() -> Unit = { Text("Escribir") }
        internal val nombreDelGrupo: @Composable () -> Unit = { Text("Nombre del grupo") }
        internal val anadirMiembro: @Composable () -> Unit = { Text("Añadir: busca un contacto") }
        internal val mensaje: @Composable () -> Unit = { Text("Mensaje") }
        internal val comprobar: @Composable RowScope.() -> Unit = { Text("Comprobar") }
        internal val borrar: @Composable RowScope.() -> Unit = { Text("Borrar") }
        internal val hacerCopia: @Composable RowScope.() -> Unit = { Text("Hacer copia ahora") }
        internal val recuperar: @Composable RowScope.() -> Unit = { Text("Recuperar") }
    }
}
