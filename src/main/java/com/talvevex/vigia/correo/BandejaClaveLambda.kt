/*
 * Turns a list index into the result of key for the Resumen at that index.
 */
package com.talvevex.vigia.correo

internal class BandejaClaveLambda(
    private val key: (Any) -> Any,
    private val items: List<Resumen>
) : Function1<Int, Any?> {
    override fun invoke(indice: Int) = key.invoke(items[indice])
}
