/*
 * Turns an entry-based content type function into the index-based form a lazy list expects, by
 * reading items[index].
 */
package com.talvevex.vigia.telefono

class RecientesItemContentType(
    private val contentType: Function1<Entrada?, Any?>,
    private val items: List<Entrada?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
