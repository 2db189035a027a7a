/*
 * Renders one favourite contact as a grid cell: a rounded column with an 80 dp avatar, the name on
 * one ellipsized line, and a small "Ver ficha" link. The grid calls invoke with an index, and the
 * cell reads its contact from items at that position. A tap on the cell calls abrirContacto, a
 * long press passes the contact's number to llamarTelefono, and the link calls abrirFichaContacto,
 * all through the activity.
 */
package com.talvevex.vigia.telefono

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.talvevex.vigia.comun.Avatar
import com.talvevex.vigia.comun.suave
import com.talvevex.vigia.comun.texto

internal class FavoritosContactoItem(val items: List<Contacto>, val activity: MainActivity, val ctx: MainActivity) {
    @OptIn(ExperimentalFoundationApi::class)
    @Composable
    operator fun LazyGridItemScope.invoke(index: Int) {
        // The index must fall within items; an index at or past items.size throws.
        val c = items[index]
        // The padding before clip spaces neighbouring cells apart. The padding after clip keeps
        // the content inside the rounded, clickable area, so the press feedback fills the whole
        // rounded shape.
        Column(
            modifier = Modifier.fillMaxWidth()
                .padding(horizontal = 4.dp, vertical = 6.dp)
                .clip(RoundedCornerShape(20.dp))
                .combinedClickable(
                    onLongClick = { activity.llamarTelefono(c.numero) },
                    onClick = { activity.abrirContacto(ctx, c) },
                )
                .padding(horizontal = 4.dp, vertical = 6.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Avatar(c.nombre, c.foto, 80.dp)
            Spacer(Modifier.height(8.dp))
            Text(
                c.nombre, color = texto, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center, maxLines = 1, overflow = TextOverflow.Ellipsis,
                modifier = Modifier.fillMaxWidth(),
            )
            // The link has its own clickable, so a tap on it reaches abrirFichaContacto instead of
            // the column's onClick.
            Text(
                "Ver ficha", color = suave, fontSize = 11.sp,
                modifier = Modifier.clickable { activity.abrirFichaContacto(c) }.padding(top = 2.dp),
            )
        }
    }
}
