package com.talvevex.vigia.nube

/**
 * Paquetes, acciones, extra y permiso del carril de invitaciones entre las apps.
 */
object Invitaciones {
    /**
     * These strings must match exactly between the phone and calendar apps, or their intents and
     * permission won't line up.
     */
    const val PAQUETE_TELEFONO = "com.talvevex.vigia.telefono"
    const val PAQUETE_CALENDARIO = "com.talvevex.vigia.calendario"
    const val INVITACION = "com.talvevex.vigia.calendario.INVITACION"
    const val ENVIAR = "com.talvevex.vigia.telefono.ENVIAR_INVITACION"
    const val ANADIR = "com.talvevex.vigia.calendario.ANADIR"
    const val ENVIADA = "com.talvevex.vigia.calendario.INVITACION_ENVIADA"
    const val PERMISO = "com.talvevex.vigia.permission.COMPARTIR"
    const val EXTRA_EVENTO = "evento"
}
