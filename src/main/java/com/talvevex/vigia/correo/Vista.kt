package com.talvevex.vigia.correo

/**
 * Estados de navegación dentro de la pestaña Correo.
 */
sealed class Vista {
    /** La bandeja. */
    object Bandeja : Vista()

    /** Leyendo un mensaje. */
    class Leer(val cuenta: Cuenta, val carpeta: Carpeta, val resumen: Resumen) : Vista()

    /** Redactando: desde cero o en respuesta a otro mensaje. */
    class Redactar(
        val cuenta: Cuenta?,
        val para: String = "",
        val asunto: String = "",
        val texto: String = "",
        val enRespuestaA: String? = null,
    ) : Vista()

    /** Editando una cuenta. */
    class EditarCuenta(val cuenta: Cuenta?) : Vista()
}
