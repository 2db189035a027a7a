package com.talvevex.vigia.telefono

import android.net.Uri

/**
 * Equality compares all four fields. foto may be null.
 */
data class Contacto(val id: Long, val nombre: String, val foto: Uri?, val favorito: Boolean)
