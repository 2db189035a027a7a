/*
 * Shows the given name as 18sp text; as a RowScope extension it is only callable inside a Row.
 */
package com.talvevex.vigia.telefono

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

@Composable
fun RowScope.ElegirSimTexto(nombre: String) {
    Text(nombre, fontSize = 18.sp)
}
