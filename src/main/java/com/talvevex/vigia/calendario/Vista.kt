package com.talvevex.vigia.calendario

import com.talvevex.vigia.nube.Evento

/** Vistas de la app de Calendario. */
sealed class Vista {
    object Inicio : Vista()
    /**
     * Detalle and Editar are plain classes, not data classes, so two instances never compare
     * equal.
     */
    class Detalle(val uid: String) : Vista()
    class Editar(val e: Evento, val nuevo: Boolean) : Vista()
}
