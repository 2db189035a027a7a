package com.talvevex.vigia.telefono.nube

import com.talvevex.vigia.nube.CuentaPluma

/**
 * Estado de la máquina de pasos del registro/recuperación.
 */
internal sealed class Paso {
    /**
     * Inicio and Correo carry no data, so one shared instance of each is enough.
     */
    object Inicio : Paso()
    object Correo : Paso()
    class Recuperacion(val correo: String, val cuenta: String) : Paso()
    /**
     * Esperando a que se complete la [solicitud] hecha para [correo].
     */
    class Esperando(val correo: String, val solicitud: CuentaPluma.Solicitud) : Paso()
}
