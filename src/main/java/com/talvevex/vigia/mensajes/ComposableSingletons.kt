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
 * Each label is held in a val, so the same lambda instance is passed on every recomposition
 * instead of a new one per call.
 */
object ComposableSingletons {
    object MainActivityEtiquetas {
        /**
         * The RowScope receiver matches the content slot of Material3 buttons. The plain () ->
         * Unit lambdas fit slots such as menu item text and icons.
         */
        internal val lambda_1: @Composable RowScope.() -> Unit = { Text("Desbloquear") }
        internal val lambda_2: @Composable RowScope.() -> Unit = { Text("Usar Vigía Mensajes para los SMS") }
        internal val lambda_3: @Composable RowScope.() -> Unit = { Text("Activar") }
        internal val lambda_4: @Composable RowScope.() -> Unit = { Text("Permitir") }
        internal val lambda_5: @Composable RowScope.() -> Unit = { Text("Cerrar") }
        internal val lambda_6: @Composable () -> Unit = { Text("Mensajes temporales") }
        /**
         * This has the same text as lambda_6 but is a separate instance, so editing one does not
         * change the other. The same holds for lambda_27, lambda_28 and lambda_31.
         */
        internal val lambda_7: @Composable () -> Unit = { Text("Mensajes temporales") }
        internal val lambda_8: @Composable () -> Unit = { Text("Salir del grupo") }
        internal val lambda_9: @Composable () -> Unit = { Text("Marcar como spam") }
        internal val lambda_10: @Composable () -> Unit = { Text("Marcar como publicidad") }
        internal val lambda_11: @Composable () -> Unit = { Text("Añadir a contactos") }
        internal val lambda_12: @Composable () -> Unit = { Text("Borrar la conversación") }
        internal val lambda_13: @Composable RowScope.() -> Unit = { Text("Activar") }
        internal val lambda_14: @Composable RowScope.() -> Unit = { Text("Cancelar") }
        internal val lambda_15: @Composable () -> Unit = { Text("Foto o vídeo") }
        /**
         * With a null contentDescription, accessibility services skip this icon, so any meaning
         * must come from the text shown with it.
         */
        internal val lambda_16: @Composable () -> Unit = {
            Icon(
                imageVector = Icons.Filled.Image, contentDescription = null,
                tint = turquesa
            )
        }
        internal val lambda_17: @Composable () -> Unit = { Text("Documento o archivo") }
        internal val lambda_18: @Composable () -> Unit = {
            Icon(
                imageVector = Icons.Filled.AttachFile, contentDescription = null,
                tint = turquesa
            )
        }
        internal val lambda_19: @Composable () -> Unit = { Text("Nota de vídeo") }
        internal val lambda_20: @Composable () -> Unit = {
            Icon(
                imageVector = Icons.Filled.Videocam, contentDescription = null,
                tint = turquesa
            )
        }
        internal val lambda_21: @Composable () -> Unit = { Text("Compartir") }
        /**
         * There is no tint here, so this icon takes the surrounding content colour instead of
         * turquesa.
         */
        internal val lambda_22: @Composable () -> Unit = {
            Icon(imageVector = Icons.Filled.Share, contentDescription = null)
        }
        internal val lambda_23: @Composable () -> Unit = { Text("Copiar") }
        internal val lambda_24: @Composable () -> Unit = { Text("¿Es una estafa?") }
        internal val lambda_25: @Composable () -> Unit = { Text("Reintentar") }
        internal val lambda_26: @Composable () -> Unit = { Text("Borrar para los dos") }
        internal val lambda_27: @Composable RowScope.() -> Unit = { Text("No abrir") }
        internal val lambda_28: @Composable RowScope.() -> Unit = { Text("No abrir") }
        /**
         * This is the only label with its own colour. The other labels take the content colour of
         * their container.
         */
        internal val lambda_29: @Composable RowScope.() -> Unit = { Text("Abrir de todos modos", color = rojo) }
        internal val lambda_30: @Composable RowScope.() -> Unit = { Text("Abrir") }
        internal val lambda_31: @Composable RowScope.() -> Unit = { Text("No abrir") }
        internal val lambda_32: @Composable () -> Unit = { Text("Para: nombre o número") }
        internal val lambda_33: @Composable RowScope.() -> Unit = { Text("Escribir") }
        internal val lambda_34: @Composable () -> Unit = { Text("Nombre del grupo") }
        internal val lambda_35: @Composable () -> Unit = { Text("Añadir: busca un contacto") }
        internal val lambda_36: @Composable () -> Unit = { Text("Mensaje") }
        internal val lambda_37: @Composable RowScope.() -> Unit = { Text("Comprobar") }
        internal val lambda_38: @Composable RowScope.() -> Unit = { Text("Borrar") }
        internal val lambda_39: @Composable RowScope.() -> Unit = { Text("Hacer copia ahora") }
        internal val lambda_40: @Composable RowScope.() -> Unit = { Text("Recuperar") }
    }
}
