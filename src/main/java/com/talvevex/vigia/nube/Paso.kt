package com.talvevex.vigia.nube

/** Paso de la pantalla de cuenta. */
internal sealed class Paso {
    /** Pantalla inicial. */
    object Inicio : Paso()
    /** Pedir el correo. */
    object Correo : Paso()
    /** Esperando la respuesta a la solicitud hecha para el correo. */
    class Esperando(val correo: String, val solicitud: CuentaPluma.Solicitud) :
        Paso()
    /** Recuperación de la cuenta asociada al correo. */
    class Recuperacion(val correo: String, val cuenta: String) : Paso()
}
