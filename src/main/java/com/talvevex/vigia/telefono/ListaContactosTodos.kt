package com.talvevex.vigia.telefono

import android.content.Context

/**
 * Todos los contactos, leídos de Contactos.
 */
suspend fun listaContactosTodos(contexto: Context) = Contactos.lista(contexto)
