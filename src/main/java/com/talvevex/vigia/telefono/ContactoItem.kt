/*
 * Draws one contact as a full-width list row with its avatar, its name and, for favourites, a
 * star. Tapping the row passes the activity a navigation target that carries only the contact's
 * id.
 */
package com.talvevex.vigia.telefono

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.talvevex.vigia.comun.Avatar
import com.talvevex.vigia.comun.ambar
import com.talvevex.vigia.comun.texto

/**
 * Una fila de la lista: avatar + nombre + ⭐ si es favorito. Tocarla abre la ficha.
 */
@Composable
fun LazyItemScope.ContactoItem(activity: MainActivity, contacto: Contacto) {
    // clickable comes before padding, so the touch area and its ripple also cover the padded
    // edges. Swapping the two would leave an untappable margin around each row.
    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier
            .fillMaxWidth()
            .clickable { activity.ir(Vista.VerContacto(contacto.id)) }
            .padding(horizontal = 20.dp, vertical = 9.dp),
    ) {
        Avatar(nombre = contacto.nombre, uri = contacto.foto, size = 44.dp)
        Spacer(Modifier.width(14.dp))
        // weight(1f) gives the name all the width left after the avatar and star. A long name is
        // then cut to one line with an ellipsis instead of pushing the star off the row.
        Text(
            contacto.nombre,
            color = texto, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
            maxLines = 1, overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f),
        )
        // Non-favourites get no placeholder here, so their name can run to the end of the row.
        if (contacto.favorito) {
            Icon(
                Icons.Rounded.Star, contentDescription = "Favorito",
                tint = ambar, modifier = Modifier.size(20.dp),
            )
        }
    }
}
