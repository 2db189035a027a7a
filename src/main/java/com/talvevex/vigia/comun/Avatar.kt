package com.talvevex.vigia.comun

import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Colores (fondo, letra) del avatar sin foto, repartidos por el hash del nombre. */
private val coloresAvatar = listOf(
    0xFF134E4AL to 0xFF5EEAD4L, 0xFF1A3A5CL to 0xFF93C5FDL, 0xFF2E2650L to 0xFFA78BFAL,
    0xFF3A2A10L to 0xFFFBBF24L, 0xFF0F3A2CL to 0xFF34D399L, 0xFF3A1A2EL to 0xFFF472B6L,
)

/**
 * Avatar de un contacto. Si [uri] da una foto, se ve; si no, un redondel de color
 * con la inicial del nombre. Con [fuertemente], un redondel rojo con `!`.
 */
@Composable
fun Avatar(nombre: String, uri: Uri?, size: Dp = 44.dp, fuertemente: Boolean = false) {
    val ctx = LocalContext.current
    // Keyed on uri: the photo is decoded once per uri, during composition, and decoded again only
    // when the uri changes.
    val bmp = remember(uri) {
        uri?.let {
            try {
                // A missing file, revoked access or undecodable image gives null, which falls back
                // to the coloured circle.
                ctx.contentResolver.openInputStream(it)?.use { BitmapFactory.decodeStream(it)?.asImageBitmap() }
            } catch (_: Exception) { null }
        }
    }
    // La foto solo se muestra sin la marca fuerte.
    if (bmp != null && !fuertemente) {
        Image(
            bitmap = bmp, contentDescription = null,
            modifier = Modifier.size(size).clip(CircleShape),
            contentScale = ContentScale.Crop,
        )
        return
    }
    // Takes the first letter, not the first character, so a name like "+34 600" falls through to
    // "#".
    val letra = nombre.firstOrNull { it.isLetter() }?.uppercaseChar()?.toString()
        ?: if (fuertemente) "!" else "#"
    // Clearing the sign bit keeps negative hash codes in range. For example, -7 becomes
    // 2147483641, and 2147483641 % 6 = 1. The same name always gets the same colour.
    val h = (nombre.hashCode() and Int.MAX_VALUE) % coloresAvatar.size
    val (fondo, texto) = coloresAvatar[h]
    val fondoColor = if (fuertemente) Color(0xFF3A1714) else Color(fondo)
    val textoColor = if (fuertemente) rojo else Color(texto)
    Box(
        modifier = Modifier.size(size).background(fondoColor, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            if (fuertemente) "!" else letra,
            color = textoColor, fontSize = (size.value * 0.4f).sp, fontWeight = FontWeight.SemiBold,
        )
    }
}
