package com.talvevex.vigia.telefono

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.talvevex.vigia.comun.Identidad

/**
 * El texto del botón con el nombre: cambia según si el nombre lo pusiste vos.
 */
@Composable
fun RowScope.BotonIdentidad(identidad: MutableState<Identidad?>) {
    // Renaming is offered only on an exact match of that source; a null identity or any other
    // source offers naming it.
    Text(
        if (identidad.value?.fuente == "Lo pusiste tú") "✏ Cambiar el nombre"
        else "🏢 Decir de quién es"
    )
}
