/*
 * Loads the contacts from Contactos.lista, restricted to favourites only.
 */
package com.talvevex.vigia.telefono

import android.content.Context

internal fun favoritosLista(ctx: Context): List<Contacto> =
    Contactos.lista(ctx, soloFavoritos = true)
