/*
 * A single shared function that ignores its argument and always returns null.
 */
package com.talvevex.vigia.correo

internal object BandejaNuloLambda : Function1<Any?, Any?> {
    override fun invoke(item: Any?) = null
}
