/*
 * Turns a list index into the result of contentType for the Resumen at that index.
 */
package com.talvevex.vigia.correo

internal class BandejaTipoContenidoLambda(
    private val contentType: (Any) -> Any?,
    private val items: List<Resumen>
) : Function1<Int, Any?> {
    override fun invoke(indice: Int) = contentType.invoke(items[indice])
}
