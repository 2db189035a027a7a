package com.talvevex.vigia.comun

/**
 * Las apps de Vigía: paquete, actividad principal, nombre que ve el usuario y
 * qué hace cada una. La lista vive aquí, compartida entre todas.
 */
enum class AppVigia(val paquete: String, val actividad: String, val nombre: String, val queHace: String) {
    /**
     * Package and activity are plain strings, so renaming an app's package or main activity is not
     * checked by the compiler and must be updated here by hand.
     */
    MOVIL(
        "com.talvevex.vigia",
        "com.talvevex.vigia.MainActivity",
        "Vigía",
        "Antivirus, webs peligrosas y antirrobo.",
    ),
    TELEFONO(
        "com.talvevex.vigia.telefono",
        "com.talvevex.vigia.telefono.MainActivity",
        "Vigía Teléfono",
        "Llamadas y agenda, con aviso y bloqueo de estafas.",
    ),
    MENSAJES(
        "com.talvevex.vigia.mensajes",
        "com.talvevex.vigia.mensajes.MainActivity",
        "Vigía Mensajes",
        "SMS con aviso de estafas; vigila también WhatsApp.",
    ),
    CORREO(
        "com.talvevex.vigia.correo",
        "com.talvevex.vigia.correo.MainActivity",
        "Vigía Correo",
        "Correo con aviso de estafas, enlaces, adjuntos y fraudes con pagos.",
    ),
    CALENDARIO(
        "com.talvevex.vigia.calendario",
        "com.talvevex.vigia.calendario.MainActivity",
        "Vigía Calendario",
        "Citas y reuniones cifradas, con videollamada de Vigía.",
    ),
}
