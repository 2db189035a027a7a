/*
 * Lists, reads, edits and deletes entries in the device contact book through the Android contacts
 * provider, reading with queries and writing an edit as one applyBatch. The list joins each
 * aggregate contact with a phone number from a separate pass over all phone data rows. Saving
 * picks one raw contact, ranked by account type, and rewrites only its name, phone and email rows.
 * After the batch, `guardar` sets the photo and the starred flag as separate writes, because both
 * need the raw or aggregate id the batch produces. Every provider call swallows exceptions and
 * degrades to an empty, partial or null result.
 */
package com.talvevex.vigia.telefono

import android.content.ContentProviderOperation
import android.content.ContentUris
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.provider.ContactsContract
import com.talvevex.vigia.comun.estafas.Numeros
import java.io.ByteArrayOutputStream

/**
 * Gestión de la agenda de contactos: listar, ver ficha, editar y eliminar.
 * Lectura con contentResolver, escritura con applyBatch. */
object Contactos {

    // Apps que duplican contactos de la agenda → su raw_contact NO es el útil.
    private val cuentasDeApps = listOf(
        "com.whatsapp", "com.whatsapp.w4b", "org.telegram.messenger",
        "org.thoughtcrime.securesms", "com.viber.voip"
    )

    /**
     * Returns contacts sorted by display name with the provider's localized collation. If the
     * query throws midway, the rows read so far are still returned, and each of them still gets
     * its number.
     */
    fun lista(ctx: Context, soloFavoritos: Boolean = false): List<Contacto> {
        val out = mutableListOf<Contacto>()
        val principales = telefonosPrincipales(ctx)
        try {
            // Favourites mode filters only on STARRED, so a starred contact with no phone number
            // still appears, with an empty number.
            val sel = if (soloFavoritos) "${ContactsContract.Contacts.STARRED}=1"
                      else "${ContactsContract.Contacts.HAS_PHONE_NUMBER}=1"
            ctx.contentResolver.query(
                ContactsContract.Contacts.CONTENT_URI,
                arrayOf(
                    ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME,
                    ContactsContract.Contacts.PHOTO_THUMBNAIL_URI, ContactsContract.Contacts.STARRED
                ), sel, null,
                ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC"
            )?.use { c ->
                while (c.moveToNext()) {
                    // Rows with no display name are skipped rather than shown blank.
                    val nombre = c.getString(1) ?: continue
                    out += Contacto(
                        id = c.getLong(0), nombre = nombre,
                        foto = c.getString(2)?.let(Uri::parse),
                        favorito = c.getInt(3) == 1
                    )
                }
            }
        } catch (_: Exception) {}
        // Numbers are attached after the query by contact id; a contact with no phone row gets ""
        // instead of null.
        return out.map { it.copy(numero = principales[it.id] ?: "") }
    }

    /** El teléfono principal de cada contacto (el primario o, si no, el primero). */
    private fun telefonosPrincipales(ctx: Context): Map<Long, String> {
        val out = HashMap<Long, String>()
        try {
            // Rows come ordered with IS_PRIMARY first, and putIfAbsent keeps the first number seen
            // per contact, so a primary number wins. Without one, the first number the provider
            // returns is kept.
            ctx.contentResolver.query(
                ContactsContract.Data.CONTENT_URI,
                arrayOf(ContactsContract.Data.CONTACT_ID, ContactsContract.CommonDataKinds.Phone.NUMBER),
                ContactsContract.Data.MIMETYPE + "=?", arrayOf(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE),
                ContactsContract.Data.IS_PRIMARY + " DESC"
            )?.use { c -> while (c.moveToNext()) c.getString(1)?.let { out.putIfAbsent(c.getLong(0), it) } }
        } catch (_: Exception) {}
        return out
    }

    /** Ficha completa de un contacto (null si ya no existe). */
    fun ficha(ctx: Context, id: Long): Ficha? {
        // The contact row decides existence. A null cursor, no row or an exception returns null
        // before data rows are read.
        var nombre = ""
        var foto: Uri? = null
        var fav = false
        try {
            ctx.contentResolver.query(
                ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id),
                arrayOf(ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.PHOTO_URI,
                        ContactsContract.Contacts.STARRED), null, null, null
            )?.use { c ->
                if (!c.moveToFirst()) return null
                nombre = c.getString(0) ?: ""
                foto = c.getString(1)?.let(Uri::parse)
                fav = c.getInt(2) == 1
            } ?: return null
        } catch (_: Exception) { return null }
        // If this second query fails, the Ficha is still built, with empty phone and email lists.
        val tel = mutableListOf<String>()
        val mails = mutableListOf<String>()
        try {
            ctx.contentResolver.query(
                ContactsContract.Data.CONTENT_URI,
                arrayOf(ContactsContract.Data.MIMETYPE, ContactsContract.Data.DATA1),
                ContactsContract.Data.CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE + " IN (?,?)",
                arrayOf(id.toString(),
                        ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
                        ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE),
                ContactsContract.Data.IS_PRIMARY + " DESC"
            )?.use { c ->
                while (c.moveToNext()) {
                    val dato = c.getString(1) ?: continue
                    if (c.getString(0) == ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                        tel += dato else mails += dato
                }
            }
        } catch (_: Exception) {}
        // Duplicates are dropped keeping the first occurrence, so the primary number or email
        // stays first. Phones compare by Numeros.clave and emails ignore case.
        return Ficha(id, nombre, tel.distinctBy { Numeros.clave(it) },
                     mails.distinctBy { it.lowercase() }, foto, fav)
    }

    /**
     * Sets or clears STARRED on the aggregate contact; failures are silently ignored.
     */
    fun favorito(ctx: Context, id: Long, si: Boolean) {
        try {
            val v = android.content.ContentValues().apply {
                put(ContactsContract.Contacts.STARRED, if (si) 1 else 0)
            }
            ctx.contentResolver.update(
                ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id), v, null, null)
        } catch (_: Exception) {}
    }

    /**
     * Deletes through the aggregate contact URI, so the provider removes its raw contacts as well;
     * errors are ignored.
     */
    fun borrar(ctx: Context, id: Long) {
        try {
            ctx.contentResolver.delete(
                ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id), null, null)
        } catch (_: Exception) {}
    }

    // ── Edición: un solo raw_contact por contacto (el más útil) ───────────

    /** raw_contact "útil" del contacto (prioridad: Google > sin cuenta > cuenta opaca > apps). */
    private fun rawPrincipal(ctx: Context, id: Long): Long? {
        // Starting below the lowest weight (0) makes the first matching row always win the first
        // comparison.
        var mejor: Long? = null
        var mejorPeso = -1
        try {
            ctx.contentResolver.query(
                ContactsContract.RawContacts.CONTENT_URI,
                arrayOf(ContactsContract.RawContacts._ID, ContactsContract.RawContacts.ACCOUNT_TYPE),
                ContactsContract.RawContacts.CONTACT_ID + "=? AND " +
                    ContactsContract.RawContacts.DELETED + "=0",
                arrayOf(id.toString()), null
            )?.use { c ->
                while (c.moveToNext()) {
                    val cuenta = c.getString(1)
                    // Example: a contact with a WhatsApp raw contact (0) and a com.google one (3)
                    // edits the Google one. An account type not in cuentasDeApps weighs 1.
                    val peso = when {
                        cuenta == "com.google" -> 3
                        cuenta == null -> 2
                        cuenta !in cuentasDeApps -> 1
                        else -> 0
                    }
                    // Strict comparison keeps the earliest row among equal weights.
                    if (peso > mejorPeso) { mejorPeso = peso; mejor = c.getLong(0) }
                }
            }
        } catch (_: Exception) {}
        return mejor
    }

    /** Cuenta más usada entre los raw_contacts existentes (para nuevos). */
    private fun cuentaPreferida(ctx: Context): Pair<String?, String?> {
        // Counts raw contacts per Google account, so new contacts go to the account that already
        // holds the most.
        val cuentas = mutableMapOf<Pair<String, String>, Int>()
        try {
            ctx.contentResolver.query(
                ContactsContract.RawContacts.CONTENT_URI,
                arrayOf(ContactsContract.RawContacts.ACCOUNT_TYPE, ContactsContract.RawContacts.ACCOUNT_NAME),
                ContactsContract.RawContacts.DELETED + "=0 AND " +
                    ContactsContract.RawContacts.ACCOUNT_TYPE + "='com.google'", null, null
            )?.use { c ->
                while (c.moveToNext()) {
                    val t = c.getString(0) ?: continue
                    val n = c.getString(1) ?: continue
                    cuentas[t to n] = (cuentas[t to n] ?: 0) + 1
                }
            }
        } catch (_: Exception) {}
        // With no Google raw contacts, it returns (null, null), and the new raw contact is
        // inserted with no account. Ties go to the account seen first, because mutableMapOf keeps
        // insertion order.
        val top = cuentas.maxByOrNull { it.value }?.key
        return top?.first to top?.second
    }

    /**
     * Crea o actualiza un contacto. Si [fotoNueva] != null, foto (JPEG
     * cuadrado, ver prepararFoto) nueva; null = foto sin tocar. Devuelve la
     * contact_id efectiva, o null si falló.
     */
    fun guardar(ctx: Context, f: Ficha, fotoNueva: ByteArray?): Long? {
        // A null f.id, or a contact with no undeleted raw contact, takes the insert path and
        // creates a new raw contact.
        val ops = ArrayList<ContentProviderOperation>()
        val raw = f.id?.let { rawPrincipal(ctx, it) }
        val nuevo = raw == null
        if (nuevo) {
            val cuenta = cuentaPreferida(ctx)
            ops += ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, cuenta.first)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, cuenta.second)
                .build()
        } else {
            // Editing replaces wholesale. All name, phone and email rows of the chosen raw contact
            // are deleted and reinserted from f, while other data kinds such as photo rows are
            // kept.
            ops += ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI)
                .withSelection(
                    ContactsContract.Data.RAW_CONTACT_ID + "=? AND " +
                        ContactsContract.Data.MIMETYPE + " IN (?,?,?)",
                    arrayOf(raw.toString(),
                        ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE,
                        ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
                        ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                ).build()
        }
        // Returns an unbuilt builder so callers add their own values. New rows point at the raw
        // contact from op 0 through a back reference, because its id is unknown until the batch
        // runs.
        fun filaDe(mime: String) =
            ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValue(ContactsContract.Data.MIMETYPE, mime)
                .apply { if (nuevo) withValueBackReference(
                        ContactsContract.Data.RAW_CONTACT_ID, 0)
                         else withValue(ContactsContract.Data.RAW_CONTACT_ID, raw) }
        // The name row is always written, even when the trimmed name is empty.
        ops += filaDe(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
            .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, f.nombre.trim())
            .build()
        // Blank numbers are removed before indexing, so the first non-blank number is marked
        // primary. Every number is stored as mobile.
        f.telefonos.map { it.trim() }.filter { it.isNotEmpty() }.forEachIndexed { i, t ->
            ops += filaDe(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, t)
                .withValue(ContactsContract.CommonDataKinds.Phone.TYPE,
                    ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
                .withValue(ContactsContract.Data.IS_PRIMARY, if (i == 0) 1 else 0)
                .build()
        }
        // Every non-blank email is stored with type home.
        f.emails.map { it.trim() }.filter { it.isNotEmpty() }.forEach { m ->
            ops += filaDe(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                .withValue(ContactsContract.CommonDataKinds.Email.ADDRESS, m)
                .withValue(ContactsContract.CommonDataKinds.Email.TYPE,
                    ContactsContract.CommonDataKinds.Email.TYPE_HOME)
                .build()
        }
        return try {
            val res = ctx.contentResolver.applyBatch(ContactsContract.AUTHORITY, ops)
            // For a new contact, the raw id is parsed from the URI of the first result, which is
            // the raw contact insert.
            val rawId = if (nuevo) res[0].uri?.let(ContentUris::parseId) else raw ?: return null
            if (rawId == null) return null
            // The photo is written only after the batch, since it needs the raw id. A null
            // fotoNueva leaves any existing photo alone.
            if (fotoNueva != null) ponerFoto(ctx, rawId, fotoNueva)
            val contactId = idDeRaw(ctx, rawId)
            // The starred flag lives on the aggregate contact, so it is set once the raw id has
            // been mapped to contact_id.
            if (contactId != null) favorito(ctx, contactId, f.favorito)
            contactId
        } catch (_: Exception) { null }
    }

    /**
     * Returns null when the raw contact row is missing or the query fails.
     */
    private fun idDeRaw(ctx: Context, raw: Long): Long? = try {
        ctx.contentResolver.query(
            ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, raw),
            arrayOf(ContactsContract.RawContacts.CONTACT_ID), null, null, null
        )?.use { if (it.moveToFirst()) it.getLong(0) else null }
    } catch (_: Exception) { null }

    /** Foto de contacto: vía display_photo; si el provider la rechaza,
     *  fila directa de Photo. */
    private fun ponerFoto(ctx: Context, raw: Long, jpeg: ByteArray) {
        try {
            val uri = Uri.withAppendedPath(
                ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, raw),
                ContactsContract.RawContacts.DisplayPhoto.CONTENT_DIRECTORY)
            // The fallback below runs only if this block throws; a null descriptor also reaches
            // the return.
            ctx.contentResolver.openAssetFileDescriptor(uri, "rw")?.use { afd ->
                afd.createOutputStream().use { it.write(jpeg) }
            }
            return
        } catch (_: Exception) {}
        // Inserts the JPEG bytes as a Photo data row on the raw contact; a failure here leaves no
        // photo.
        try {
            ctx.contentResolver.insert(ContactsContract.Data.CONTENT_URI, android.content.ContentValues().apply {
                put(ContactsContract.Data.RAW_CONTACT_ID, raw)
                put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE)
                put(ContactsContract.CommonDataKinds.Photo.PHOTO, jpeg)
            })
        } catch (_: Exception) {}
    }

    /** Prepara una foto de la galería: recorte centrado cuadrado a ≤720px, JPEG. */
    fun prepararFoto(ctx: Context, uri: Uri): ByteArray? = try {
        ctx.contentResolver.openInputStream(uri)?.use { ins ->
            val orig = android.graphics.BitmapFactory.decodeStream(ins) ?: return null
            // Center crop to the shorter side. For example, 1200×800 gives lado 800, a crop
            // starting at x 200, y 0, size 800×800.
            val lado = minOf(orig.width, orig.height)
            val cuadrado = Bitmap.createBitmap(orig, (orig.width - lado) / 2, (orig.height - lado) / 2, lado, lado)
            // Only larger squares shrink: 800 becomes 720×720, while a 500×500 crop keeps its
            // size.
            val escalado = Bitmap.createScaledBitmap(cuadrado, minOf(lado, 720), minOf(lado, 720), true)
            // Encoded as JPEG at quality 88. An undecodable image, a null stream or any exception
            // yields null.
            ByteArrayOutputStream().also { escalado.compress(Bitmap.CompressFormat.JPEG, 88, it) }.toByteArray()
        }
    } catch (_: Exception) { null }
}
