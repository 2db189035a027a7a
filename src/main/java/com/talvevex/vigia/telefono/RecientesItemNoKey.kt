/*
 * Gives no key or type for any entry, because it always returns null.
 */
package com.talvevex.vigia.telefono

object RecientesItemNoKey : Function1<Entrada?, Any?> {
    override fun invoke(it: Entrada?): Any? = null
}
