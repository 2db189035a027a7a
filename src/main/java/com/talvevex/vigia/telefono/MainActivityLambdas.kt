/*
 * Holds reusable composable lambdas for the labels and buttons of the main screens as fields of
 * one object, so each lambda is built once when the object initialises and is reused on every
 * read. Lambdas with a RowScope receiver suit row content slots such as button content, while the
 * plain ones suit field labels. Warning labels take their colour from the shared rojo and ambar
 * values, and a few texts set their own size and weight.
 */
package com.talvevex.vigia.telefono

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvevex.vigia.comun.ambar
import com.talvevex.vigia.comun.rojo

// Composable lambdas shared by the MainActivity screens
internal object MainActivityLambdas {

    val textoPermitir: @Composable (RowScope.() -> Unit) = {
        Text("Permitir")
    }

    val textoDeQueEmpresa: @Composable (() -> Unit) = {
        Text("¿De qué empresa es?")
    }

    /**
     * The colour comes from the shared rojo value, so changing rojo recolours every label here
     * that uses it.
     */
    val textoEsEstafa: @Composable (RowScope.() -> Unit) = {
        Text("⚠ Es una estafa", color = rojo)
    }

    val textoAnadirContacto: @Composable (RowScope.() -> Unit) = {
        Text("Añadir a contactos")
    }

    val textoBorrarDelRegistro: @Composable (RowScope.() -> Unit) = {
        Text("Borrar del registro")
    }

    val textoEsSpam: @Composable (RowScope.() -> Unit) = {
        Text("🚫 Es spam", color = rojo)
    }

    /**
     * Uses ambar, while textoEsEstafa, textoEsSpam and textoBorrarContacto use rojo. Keep these
     * colours aligned with their siblings when editing.
     */
    val textoEsComercial: @Composable (RowScope.() -> Unit) = {
        Text("📢 Es comercial", color = ambar)
    }

    /**
     * Emits three children in row order: an 18 dp icon with a null content description, so only
     * the text is announced, then an 8 dp gap, then the label.
     */
    val textoCompartirContacto: @Composable (RowScope.() -> Unit) = {
        Icon(Icons.Filled.Share, null, Modifier.size(18.dp))
        Spacer(Modifier.width(8.dp))
        Text("Compartir contacto")
    }

    val textoEditarContacto: @Composable (RowScope.() -> Unit) = {
        Text("Editar (nombre, teléfonos, correo, foto)")
    }

    val textoBorrarContacto: @Composable (RowScope.() -> Unit) = {
        Text("Borrar contacto", color = rojo)
    }

    val etiquetaNombre: @Composable (() -> Unit) = {
        Text("Nombre")
    }

    val etiquetaTelefono: @Composable (() -> Unit) = {
        Text("Teléfono")
    }

    /**
     * Shows only the ✕ glyph, the same as textoQuitarCorreo, with no descriptive wording of its
     * own.
     */
    val textoQuitarTelefono: @Composable (RowScope.() -> Unit) = {
        Text("✕")
    }

    val etiquetaCorreo: @Composable (() -> Unit) = {
        Text("Correo")
    }

    val textoQuitarCorreo: @Composable (RowScope.() -> Unit) = {
        Text("✕")
    }

    /**
     * Same label as textoAnadirContacto, but at 14 sp SemiBold. Changing one does not change the other.
     */
    val textoAnadirNumeroAContactos: @Composable (RowScope.() -> Unit) = {
        Text("Añadir a contactos", fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
    }

    /**
     * Styled at 14 sp SemiBold to match textoAnadirNumeroAContactos.
     */
    val textoMensaje: @Composable (RowScope.() -> Unit) = {
        Text("Mensaje", fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
    }

    val etiquetaNumero: @Composable (() -> Unit) = {
        Text("Número")
    }

    val textoBloquear: @Composable (RowScope.() -> Unit) = {
        Text("Bloquear")
    }

}
