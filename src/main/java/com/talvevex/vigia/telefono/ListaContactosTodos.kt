package com.talvevex.vigia.telefono

import android.content.Context

/**
 * Todos los contactos, leídos de Contactos.
 */
suspend fun ListaContactosTodos(contexto: Context) = Contactos.lista(contexto)
