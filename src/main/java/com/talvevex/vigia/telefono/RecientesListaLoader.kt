/*
 * Loads the recent-calls entries from Registro for the activity. Both the list and its entries may
 * be null.
 */
package com.talvevex.vigia.telefono

class RecientesListaLoader(private val activity: MainActivity) : Function0<List<Entrada?>?> {
    override fun invoke(): List<Entrada?>? = Registro.recientes(activity)
}
