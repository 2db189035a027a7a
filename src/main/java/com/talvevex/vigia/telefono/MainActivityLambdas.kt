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

    /**
     * RowScope-typed content fits only slots expecting RowScope.() -> Unit. It cannot be passed
     * where plain () -> Unit is required.
     */
    val lambda1: @Composable (RowScope.() -> Unit) = {
        Text("Permitir")
    }

    val lambda2: @Composable (() -> Unit) = {
        Text("¿De qué empresa es?")
    }

    val lambda3: @Composable (RowScope.() -> Unit) = {
        Text("⚠ Es una estafa", color = rojo)
    }

    val lambda4: @Composable (RowScope.() -> Unit) = {
        Text("Añadir a contactos")
    }

    val lambda5: @Composable (RowScope.() -> Unit) = {
        Text("Borrar del registro")
    }

    val lambda6: @Composable (RowScope.() -> Unit) = {
        Text("🚫 Es spam", color = rojo)
    }

    /**
     * Uses ambar, while lambda3, lambda6 and lambda10 use rojo. Keep these colours aligned with
     * their siblings when editing.
     */
    val lambda7: @Composable (RowScope.() -> Unit) = {
        Text("📢 Es comercial", color = ambar)
    }

    /**
     * A null description makes accessibility services skip the icon and read only the text. The 8
     * dp spacer keeps the 18 dp icon apart from the label.
     */
    val lambda8: @Composable (RowScope.() -> Unit) = {
        Icon(Icons.Filled.Share, null, Modifier.size(18.dp))
        Spacer(Modifier.width(8.dp))
        Text("Compartir contacto")
    }

    val lambda9: @Composable (RowScope.() -> Unit) = {
        Text("Editar (nombre, teléfonos, correo, foto)")
    }

    val lambda10: @Composable (RowScope.() -> Unit) = {
        Text("Borrar contacto", color = rojo)
    }

    val lambda11: @Composable (() -> Unit) = {
        Text("Nombre")
    }

    val lambda12: @Composable (() -> Unit) = {
        Text("Teléfono")
    }

    val lambda13: @Composable (RowScope.() -> Unit) = {
        Text("✕")
    }

    val lambda14: @Composable (() -> Unit) = {
        Text("Correo")
    }

    val lambda15: @Composable (RowScope.() -> Unit) = {
        Text("✕")
    }

    /**
     * Same label as lambda4, but at 14 sp SemiBold. Changing one does not change the other.
     */
    val lambda16: @Composable (RowScope.() -> Unit) = {
        Text("Añadir a contactos", fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
    }

    val lambda17: @Composable (RowScope.() -> Unit) = {
        Text("Mensaje", fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
    }

    val lambda18: @Composable (() -> Unit) = {
        Text("Número")
    }

    val lambda19: @Composable (RowScope.() -> Unit) = {
        Text("Bloquear")
    }

}
