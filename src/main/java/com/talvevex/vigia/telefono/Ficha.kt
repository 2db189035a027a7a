/*
 * Immutable contact card with an optional id, phone and email lists, photo and favourite flag.
 */
package com.talvevex.vigia.telefono

import android.net.Uri

data class Ficha(
    val id: Long?,
    val nombre: String,
    val telefonos: List<String>,
    val emails: List<String>,
    val foto: Uri?,
    val favorito: Boolean
)
