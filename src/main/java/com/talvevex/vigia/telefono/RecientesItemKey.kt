/*
 * Adapts an entry-based key function to an index-based lookup over items. The index must be in
 * range.
 */
package com.talvevex.vigia.telefono

class RecientesItemKey(
    private val key: Function1<Entrada?, Any?>,
    private val items: List<Entrada?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key(items[index])
}
