package com.talvevex.vigia.mensajes

import android.app.PendingIntent
import android.app.role.RoleManager
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.Telephony
import android.telephony.SmsManager
import android.telephony.SmsMessage

/**
 * Acceso al proveedor SMS/MMS. Escribir en él exige ser la app de mensajes
 * predeterminada (`esPredeterminada`).
 *
 * Columnas escritas como texto literal (address, body, thread_id, type,
 * read…).
 */
object Sms {

    /** ¿Somos la app SMS por defecto? */
    fun esPredeterminada(ctx: Context): Boolean {
        try {
            val rm = ctx.getSystemService(RoleManager::class.java)
            // If the role check fails or throws (for example where RoleManager is unavailable),
            // the code falls back to comparing the default SMS package.
            if (rm != null && rm.isRoleAvailable(RoleManager.ROLE_SMS) && rm.isRoleHeld(RoleManager.ROLE_SMS)) {
                return true
            }
        } catch (_: Exception) {}
        return try {
            Telephony.Sms.getDefaultSmsPackage(ctx) == ctx.packageName
        } catch (_: Exception) { false }
    }

    /**
     * Conversaciones, del hilo más reciente al más antiguo: **SMS y MMS
     * fundidos por hilo**. Los mensajes no leídos se cuentan también en MMS.
     */
    fun conversaciones(ctx: Context): List<Conversacion> {
        // Última entrada por hilo (cualquier tipo, también los enviados, para
        // que la previa muestre lo último que se contestó).
        val porHilo = linkedMapOf<Long, Conversacion>()
        val noLeidos = HashMap<Long, Int>()

        // --- SMS. TOPE de seguridad: no se revuelven miles de filas; se
        // muestra lo más reciente.
        val topeSms = 20000
        try {
            val cps = arrayOf("thread_id","address","body","date","read","type")
            ctx.contentResolver.query(Telephony.Sms.CONTENT_URI, cps, null, null,
                "date DESC")?.use { c ->
                var n = 0
                while (c.moveToNext()) {
                    // At most 20000 rows are read. A thread whose messages all lie past the cap is
                    // missing from the list, and unread counts cover only the rows that were read.
                    if (n++ >= topeSms) break
                    val hilo = c.getLong(0)
                    val leido = c.getInt(4) != 0
                    val tipo = c.getInt(5)
                    // Only received messages (type 1) count as unread. Sent ones never do,
                    // whatever their read flag says.
                    if (!leido && tipo == Telephony.Sms.MESSAGE_TYPE_INBOX) noLeidos[hilo] = (noLeidos[hilo] ?: 0) + 1
                    // Because of the descending date order, the first row seen for a thread is its
                    // newest message.
                    if (!porHilo.containsKey(hilo)) {
                        porHilo[hilo] = Conversacion(
                            hilo,
                            c.getString(1) ?: "",
                            c.getString(2) ?: "",
                            c.getLong(3),
                            0,
                            tipo != Telephony.Sms.MESSAGE_TYPE_INBOX
                        )
                    }
                }
            }
        } catch (_: Exception) { /* sin permiso o proveedor no disponible */ }

        // --- MMS fundidos en la misma lista (con TOPE de filas revisadas) ---
        try {
            val cps = arrayOf("_id","thread_id","date","read","msg_box")
            // Boxes 1, 2, 4 and 5 are inbox, sent, outbox and failed, so drafts are left out.
            ctx.contentResolver.query(Telephony.Mms.CONTENT_URI, cps,
                "msg_box IN (1,2,4,5)", null, "date DESC")?.use { c ->
                val vistosMms = HashSet<Long>()
                var n = 0
                while (c.moveToNext()) {
                    if (n++ >= 5000) break   // tope: no revisar miles de MMS para la previa
                    val mmsId = c.getLong(0)
                    val hilo = c.getLong(1)
                    // The MMS date column is in seconds while SMS dates are in milliseconds, so 5
                    // becomes 5000 before it is compared with an SMS date.
                    val fecha = c.getLong(2) * 1000
                    val tipo = c.getInt(4)
                    if (c.getInt(3) == 0 && tipo == Telephony.Mms.MESSAGE_BOX_INBOX) noLeidos[hilo] = (noLeidos[hilo] ?: 0) + 1
                    // Rows arrive newest first, so only the first MMS of each thread can become
                    // its preview. The unread count above runs before this skip, so every scanned
                    // row still counts.
                    if (!vistosMms.add(hilo)) continue      // ya está su más reciente
                    val previaSms = porHilo[hilo]
                    // On a tie the SMS preview is kept. The MMS parts are only loaded when the MMS
                    // is strictly newer.
                    if (previaSms != null && previaSms.fecha >= fecha) continue
                    val (texto, partes) = Mms.adjuntos(ctx, mmsId)
                    val resumen = listOfNotNull(
                        Mms.resumenAdjuntos(partes.map { it.tipo }),
                        texto.ifBlank { null }
                    ).joinToString(" ")
                    porHilo[hilo] = Conversacion(
                        hilo,
                        previaSms?.direccion?.ifEmpty { null } ?: Mms.direccionDe(ctx, mmsId, tipo),
                        resumen.ifEmpty { "Mensaje multimedia" },
                        fecha,
                        0,
                        tipo != Telephony.Mms.MESSAGE_BOX_INBOX
                    )
                }
            }
        } catch (_: Exception) { /* MMS no disponible: seguimos con SMS */ }

        // Grupos: cada hilo del grupo pasa a llave "grupo:<id>".
        val grupos = Grupos.todos(ctx)
        val hiloGrupo = grupos.associateBy { it.hilo }

        // A thread replaced by an MMS keeps the map slot of its SMS, and MMS-only threads are
        // added at the end, so the list must be sorted again by date.
        return porHilo.values.sortedByDescending { it.fecha }.map { c ->
            val sinLeer = noLeidos[c.hilo] ?: 0
            val g = hiloGrupo[c.hilo]
            if (g != null) {
                // Group threads are keyed as "grupo:<id>" in place of the sender address. Unread
                // counts are attached to the thread either way.
                c.copy(direccion = Grupos.PREFIJO + g.id, noLeidos = sinLeer)
            } else {
                c.copy(noLeidos = sinLeer)
            }
        }
    }

    /** Todos los mensajes de un hilo (SMS y MMS fundidos), del más antiguo al
     *  más nuevo, como debe pintarse el chat. */
    fun mensajes(ctx: Context, hilo: Long): List<Mensaje> {
        val salida = ArrayList<Mensaje>()
        try {
            // SMS
            ctx.contentResolver.query(
                Telephony.Sms.CONTENT_URI,
                arrayOf("_id","address","body","date","type"),
                "thread_id=?", arrayOf(hilo.toString()), "date ASC"
            )?.use { c ->
                while (c.moveToNext()) salida.add(Mensaje(
                    c.getLong(0), hilo, c.getString(1) ?: "", c.getString(2) ?: "",
                    c.getLong(3), c.getInt(4), esMms = false,
                    cifrado = ViaVigia.esCifrado(ctx, c.getLong(0))
                ))
            }
        } catch (_: Exception) { /* permiso o proveedor no disponible */ }
        // Each query has its own try, so a failing MMS query still returns the SMS already
        // collected.
        try {
            // MMS (fotos / clips multimedia)
            ctx.contentResolver.query(
                Telephony.Mms.CONTENT_URI,
                arrayOf("_id","date","msg_box"),
                "thread_id=? AND msg_box IN (1,2,4,5)", arrayOf(hilo.toString()), null
            )?.use { c ->
                while (c.moveToNext()) {
                    val id = c.getLong(0)
                    val box = c.getInt(2)
                    val (texto, partes) = Mms.adjuntos(ctx, id)
                    salida.add(Mensaje(
                        id, hilo, Mms.direccionDe(ctx, id, box), texto,
                        c.getLong(1) * 1000, box, esMms = true, adjuntos = partes,
                        cifrado = ViaVigia.esCifradoMms(ctx, id)
                    ))
                }
            }
        } catch (_: Exception) { /* permiso o proveedor no disponible */ }
        // Fusionados SMS+MMS van en orden cronológico.
        if (salida.size > 1) salida.sortBy { it.fecha }
        return salida
    }

    /** Hilo de una dirección; crea el hilo si no existía (para empezar chat
     *  nuevo). 0 si no se pudo. */
    fun hiloDe(ctx: Context, direccion: String): Long {
        return try { Telephony.Threads.getOrCreateThreadId(ctx, direccion) }
        catch (_: Exception) { 0L }
    }

    /** Marca como leídos los SMS y MMS de un hilo. */
    fun marcarLeidos(ctx: Context, hilo: Long) {
        // Writing to the provider requires being the default SMS app. Without that role, nothing
        // is attempted.
        if (!esPredeterminada(ctx)) return
        try {
            ctx.contentResolver.update(
                Telephony.Sms.CONTENT_URI,
                ContentValues().apply { put("read", 1); put("seen", 1) },
                "thread_id=? AND read=0", arrayOf(hilo.toString())
            )
        } catch (_: Exception) {}
        // Los MMS del hilo también.
        try {
            ctx.contentResolver.update(
                Telephony.Mms.CONTENT_URI,
                ContentValues().apply { put("read", 1); put("seen", 1) },
                "thread_id=? AND read=0", arrayOf(hilo.toString())
            )
        } catch (_: Exception) {}
    }

    /** Borra una conversación entera (todos sus mensajes). */
    fun borrarConversacion(ctx: Context, hilo: Long) {
        try {
            ctx.contentResolver.delete(
                android.net.Uri.withAppendedPath(Telephony.Threads.CONTENT_URI, hilo.toString()),
                null, null)
        } catch (_: Exception) {}
        // Each delete is tried separately, so a failure on the thread URI still removes its SMS
        // and MMS rows.
        try { ctx.contentResolver.delete(Telephony.Sms.CONTENT_URI,
            "thread_id=?", arrayOf(hilo.toString())) } catch (_: Exception) {}
        try { ctx.contentResolver.delete(Telephony.Mms.CONTENT_URI,
            "thread_id=?", arrayOf(hilo.toString())) } catch (_: Exception) {}
    }

    /** Borra un mensaje suelto (SMS o MMS según corresponda). */
    fun borrar(ctx: Context, m: Mensaje) {
        if (m.esMms) {
            try { ctx.contentResolver.delete(
                android.net.Uri.withAppendedPath(
                    Telephony.Mms.CONTENT_URI, m.id.toString()), null, null) }
            catch (_: Exception) {}
        } else {
            borrarMensaje(ctx, m.id)
        }
    }

    /** Borra un mensaje suelto SMS. */
    fun borrarMensaje(ctx: Context, id: Long) {
        try {
            ctx.contentResolver.delete(
                android.net.Uri.withAppendedPath(Telephony.Sms.CONTENT_URI, id.toString()),
                null, null)
        } catch (_: Exception) {}
    }

    /** Guarda en la bandeja de entrada un SMS recibido (todas sus partes
     *  unidas). Devuelve el hilo, o 0 si no se pudo obtener. */
    fun guardarRecibido(ctx: Context, partes: Array<SmsMessage>, subId: Int): Long {
        // This throws on an empty array, outside the try. Callers must pass at least one part.
        val primero = partes.first()
        val direccion = primero.displayOriginatingAddress ?: primero.originatingAddress ?: ""
        // Parts are joined in array order, so the caller must supply them in sequence.
        val cuerpo = partes.joinToString("") { it.displayMessageBody ?: it.messageBody ?: "" }
        val hilo = hiloDe(ctx, direccion)
        try {
            val valores = ContentValues().apply {
                put("address", direccion)
                put("body", cuerpo)
                // date is the local receive time. date_sent below is the sender's timestamp.
                put("date", System.currentTimeMillis())
                put("date_sent", primero.timestampMillis)
                put("read", 0)
                put("seen", 0)
                put("type", Telephony.Sms.MESSAGE_TYPE_INBOX)
                // A thread of 0 means lookup failed, so the column is left out rather than stored
                // as 0.
                if (hilo != 0L) put("thread_id", hilo)
                // A negative subId means the SIM is unknown, so it is not stored.
                if (subId >= 0) put("sub_id", subId)
                primero.serviceCenterAddress?.let { put("service_center", it) }
            }
            ctx.contentResolver.insert(Telephony.Sms.Inbox.CONTENT_URI, valores)
        } catch (_: Exception) {}
        return hilo
    }

    // ----------------------------------------------------------------------
    // ENVÍO
    // ----------------------------------------------------------------------

    @Suppress("DEPRECATION")
    private fun gestor(ctx: Context): SmsManager {
        return if (Build.VERSION.SDK_INT >= 31) {
            ctx.getSystemService(SmsManager::class.java)!!
        } else {
            SmsManager.getDefault()
        }
    }

    /**
     * Envía un SMS a [direccion] con [texto].
     * @return true si el SO aceptó el envío (queda en cola / se despachará).
     */
    fun enviar(ctx: Context, direccion: String, texto: String): Boolean {
        val dest = direccion.trim()
        // An empty address or blank text returns false before any row is written.
        if (dest.isEmpty() || texto.isBlank()) return false

        // 1) Materializamos el mensaje en el proveedor (bandeja de salida) para
        //    que aparezca en el chat de inmediato, antes de que confirme la red.
        val hilo = hiloDe(ctx, dest)
        // If the insert fails, uri is null and sending still goes ahead. The status intents then
        // carry no row.
        val uri = try {
            val valores = ContentValues().apply {
                put("address", dest)
                put("body", texto)
                put("date", System.currentTimeMillis())
                put("read", 1)
                put("seen", 1)
                put("type", Telephony.Sms.MESSAGE_TYPE_OUTBOX)
                if (hilo != 0L) put("thread_id", hilo)
            }
            ctx.contentResolver.insert(Telephony.Sms.CONTENT_URI, valores)
        } catch (_: Exception) { null }

        // 2) Despacho al radio. Partimos en trozos (textos largos) y damos a cada
        //    trozo un aviso de envío para marcar enviado / fallido.
        return try {
            val sm = gestor(ctx)
            val partes = sm.divideMessage(texto)
            val entregados = ArrayList<PendingIntent>()
            // One status intent is created per part, because the multipart send takes a list
            // matching the parts.
            for (i in partes.indices) {
                val intent = Intent(ctx, EstadoEnvio::class.java)
                    .setAction(EstadoEnvio.ENVIADO)
                    .setData(uri)
                // nanoTime is masked to a non-negative 31-bit value and offset by the part index.
                // This keeps each part's PendingIntent distinct, so FLAG_UPDATE_CURRENT does not
                // merge it with another one.
                entregados.add(PendingIntent.getBroadcast(ctx, (System.nanoTime() and 0x7fffffff).toInt() + i,
                    intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
            }
            // If divideMessage returns no parts, first() throws and the row is marked failed
            // below.
            if (partes.size <= 1) {
                sm.sendTextMessage(dest, null, texto, entregados.first(), null)
            } else {
                sm.sendMultipartTextMessage(dest, null, partes, entregados, null)
            }
            // true only means the platform accepted the send, not that it was delivered.
            true
        } catch (e: Exception) {
            // No se pudo despachar: lo dejamos como FALLIDO.
            if (uri != null) marcar(ctx, uri, Telephony.Sms.MESSAGE_TYPE_FAILED)
            false
        }
    }

    /** Fija el tipo (ENVIADO/FALLIDO/ENCOLADO…) de un mensaje provisional. */
    fun marcar(ctx: Context, fila: android.net.Uri, tipo: Int) {
        try {
            ctx.contentResolver.update(fila,
                ContentValues().apply { put("type", tipo) }, null, null)
        } catch (_: Exception) {}
    }

    /** Tipo actual de un mensaje (para decidir qué estado pintar). */
    fun tipoDe(ctx: Context, fila: android.net.Uri): Int {
        return try {
            ctx.contentResolver.query(fila, arrayOf("type"), null, null, null)
                ?.use { if (it.moveToFirst()) it.getInt(0) else -1 } ?: -1
        } catch (_: Exception) { -1 }
    }
}
