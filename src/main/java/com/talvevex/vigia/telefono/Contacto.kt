package com.talvevex.vigia.telefono

import android.net.Uri

/**
 * Equality compares all five fields. foto may be null; numero is the main phone ("" without one).
 */
data class Contacto(val id: Long, val nombre: String, val foto: Uri?, val favorito: Boolean, val numero: String = "")
