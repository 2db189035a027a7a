package com.talvevex.vigia.correo

// Lambda capturada de MainActivity.kt#PantallaBandeja.
internal object BandejaNuloLambda : Function1<Any?, Any?> {
    /**
     * Returns null for any item. It is an object because it captures nothing.
     */
    override fun invoke(item: Any?) = null
}
