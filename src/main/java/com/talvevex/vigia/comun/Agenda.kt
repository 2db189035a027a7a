package com.talvevex.vigia.comun

import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.ContactsContract
import androidx.core.content.ContextCompat

/**
 * Busca el contacto que corresponde a un número entre los contactos del móvil.
 * Una sola consulta por número, con caché: si ya se preguntó, se reutiliza el
 * resultado. Si el permiso está denegado, la lectura falla o no hay coincidencia,
 * el resultado no trae datos de la agenda.
 */
object Agenda {

    /** El resultado cacheado de cada número ya consultado (1 consulta a la agenda por número). */
    private val cache = HashMap<String, Quien>()

    fun puedeLeer(ctx: Context): Boolean =
        ContextCompat.checkSelfPermission(ctx, android.Manifest.permission.READ_CONTACTS) ==
            PackageManager.PERMISSION_GRANTED

    /** Contacto + foto (miniatura) del número, o nada si no hay coincidencia. */
    @Synchronized
    fun quien(ctx: Context, numero: String?): Quien {
        // Blank or null numbers return empty without a lookup and are never cached.
        if (numero.isNullOrBlank()) return Quien(null, null, null)
        // Empty results are cached too, so granting the permission later has no effect on that
        // number until olvidar clears it.
        cache[numero]?.let { return it }        // ya se preguntó: se reutiliza, sin consultar
        val q = if (!puedeLeer(ctx)) {
            Quien(null, null, null)              // sin permiso
        } else {
            try {
                // Uri.encode keeps characters such as '+', '#' or spaces from breaking the filter
                // path.
                val uri = Uri.withAppendedPath(
                    ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                    Uri.encode(numero),
                )
                // The getString/getLong indexes below depend on this projection order: 0 _ID, 1
                // DISPLAY_NAME, 2 PHOTO_THUMBNAIL_URI.
                ctx.contentResolver.query(
                    uri,
                    arrayOf(
                        ContactsContract.PhoneLookup._ID,
                        ContactsContract.PhoneLookup.DISPLAY_NAME,
                        ContactsContract.PhoneLookup.PHOTO_THUMBNAIL_URI,
                    ),
                    null, null, null,
                )?.use { c ->
                    if (c.moveToFirst()) Quien(
                        c.getString(1),
                        c.getString(2)?.let(Uri::parse),
                        c.getLong(0),
                    ) else null
                } ?: Quien(null, null, null)
            } catch (_: Exception) {
                Quien(null, null, null)          // un fallo de lectura no debe tirar la app
            }
        }
        // Sin contacto en la agenda: se completa con el nombre que Identificador
        // tenga en caché para el número.
        val conCapa = if (q.idContacto != null) q else
            q.copy(empresa = Identificador.enCache(ctx, numero)?.nombre)
        // The key is the number exactly as passed, so "+34 600…" and "600…" are cached and looked
        // up separately.
        cache[numero] = conCapa
        return conCapa
    }

    /** Nombre visible del número, o null. */
    fun nombre(ctx: Context, numero: String?): String? = quien(ctx, numero).visible

    /**
     * ¿El número corresponde a un contacto guardado? Lee la MISMA consulta de [quien]
     * (y su caché), con el mismo permiso: sin permiso devuelve false.
     */
    fun esContacto(ctx: Context, numero: String?): Boolean = quien(ctx, numero).idContacto != null

    /** Vacía el caché. */
    @Synchronized
    fun olvidar() = cache.clear()

    /** Vacía UN solo número del caché; la siguiente lectura de ese número vuelve a consultar la agenda. */
    @Synchronized
    fun olvidar(numero: String?) {
        // A null number is ignored rather than clearing anything.
        if (numero != null) cache.remove(numero)
    }
}
