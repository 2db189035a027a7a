package com.talvevex.vigia.comun

import android.net.Uri

/** Quién es alguien para mostrarlo en la interfaz. */
data class Quien(
    val nombre: String?,
    val foto: Uri?,
    val idContacto: Long?,
    val empresa: String? = null
) {
    /** El nombre y, si no lo hay, la empresa. */
    val visible: String? get() = nombre ?: empresa
}
