package com.talvevex.vigia.telefono

/** Las pantallas de Vigía Teléfono además de las pestañas ([Inicio]). */
sealed class Vista {
    object Inicio : Vista()
    data class VerContacto(val id: Long) : Vista()
    /** Un contacto nuevo (id null), con [numero] ya puesto si viene de un número. */
    data class EditarContacto(val id: Long?, val numero: String = "") : Vista()
    /** Un número: quién es, sus llamadas ([entrada]) y lo que se puede hacer con él. */
    data class VerNumero(val numero: String, val entrada: Entrada? = null) : Vista()
    object Ajustes : Vista()
}
