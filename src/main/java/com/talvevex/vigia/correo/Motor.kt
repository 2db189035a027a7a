package com.talvevex.vigia.correo

import android.content.Context

import com.talvevex.vigia.nube.AgendaVigia
import com.talvevex.vigia.nube.ListasNube

/**
 * Motor del correo: pide el buzón, analiza los mensajes (con los contactos conocidos
 * para reconocer al de confianza) y avisa de los nuevos.
 */
object Motor {

    /** Correos conocidos de la agenda. */
    fun contactos(ctx: Context): List<Pair<String, String>> = AgendaVigia.correosConocidos(ctx)

    /**
     * Lista la carpeta, analiza hasta 25 mensajes aún sin analizar por pasada y guarda
     * el resultado en caché.
     */
    fun refrescar(ctx: Context, c: Cuenta, que: Carpeta, avisar: Boolean = false): List<Resumen> {
        // Los mensajes ya analizados en caché no vuelven a pasar por el análisis: se
        // reutiliza su resultado.
        val previo = Buzon.enCacheConValidez(ctx, c, que)
        // The listing brings the current UIDVALIDITY, which is compared with the cached one before
        // any cached result is reused.
        val buzon = Buzon.listarConValidez(c, que)
        // Si renumeraron el buzón, los números viejos ya no significan nada: el UID nuevo
        // puede coincidir con uno ya analizado.
        val validezCambio = previo.uidValidity != 0L && buzon.uidValidity != 0L &&
            previo.uidValidity != buzon.uidValidity
        // Without a validity change the cache is indexed by UID. A reused result then comes only
        // from the message that had that same number.
        val analizados = if (validezCambio) emptyMap() else previo.mensajes.associateBy { it.uid }

        // En ENVIADOS no se analiza nada: nivel 0 sin aviso, conservando los adjuntos y el
        // fragmento que ya se tenían.
        if (que == Carpeta.ENVIADOS) {
            // ENVIADOS returns before the UID marks are read, so it never moves them and never
            // notifies.
            val salida = buzon.mensajes.map { nuevo ->
                val previo = analizados[nuevo.uid]
                if (previo != null) nuevo.copy(
                    nivel = SEGURO, aviso = "", adjuntos = nuevo.adjuntos || previo.adjuntos,
                    fragmento = previo.fragmento
                ) else nuevo.copy(nivel = SEGURO, aviso = "")
            }
            Buzon.guardarCache(ctx, c, que, salida, buzon.uidValidity)
            return salida
        }

        // Último UID visto por carpeta, para avisar sólo de los nuevos.
        val p = ctx.getSharedPreferences("motor_uids", Context.MODE_PRIVATE)
        // Marks are kept per account and folder, so one mailbox's numbers never suppress another's
        // notices.
        val kMax = "${c.id}|${que.name}|maxUid"
        val kValidez = "${c.id}|${que.name}|uidVal"
        val validezGuardada = p.getLong(kValidez, 0L)
        // Si renumeraron el buzón, los UID guardados ya no significan nada.
        val desde = if (validezCambio || (validezGuardada != 0L && buzon.uidValidity != 0L &&
                validezGuardada != buzon.uidValidity) || !p.contains(kMax)) -1L else p.getLong(kMax, -1L)
        val contactos = contactos(ctx)

        // Pendientes de análisis: no estaban en caché o aún no se habían analizado.
        val sinAnalizar = buzon.mensajes.filter { analizados[it.uid]?.nivel?.let { n -> n >= 0 } != true }
        // Se analizan como mucho 25 por pasada; el resto queda para las siguientes.
        val lote = sinAnalizar.take(25)
        // Se trae el texto de los pendientes; si falla, quedan sin analizar.
        val traídos: Map<Long, Buzon.VistaRapida> = try {
            // With nothing pending, the server is not asked for any text.
            if (lote.isEmpty()) emptyMap()
            else Buzon.textoSinLeer(c, que, lote.map { it.uid })
        } catch (e: Exception) { emptyMap() }

        val almacenIbans = IbansMovil(ctx)
        val salida = buzon.mensajes.map { nuevo ->
            val previo = analizados[nuevo.uid]
            // Only results with level ≥ 0 are reused; -1 means never analyzed.
            if (previo != null && previo.nivel >= 0) {
                // The attachment flag is OR-ed, so once seen as true it stays true even if a later
                // listing reports none.
                nuevo.copy(nivel = previo.nivel, aviso = previo.aviso, adjuntos = nuevo.adjuntos || previo.adjuntos,
                    fragmento = previo.fragmento)
            } else {
                val vista = traídos[nuevo.uid]
                // Without fetched text the message is stored as listed. Its stored level decides
                // whether a later pass picks it up again.
                if (vista == null) nuevo
                else {
                val veredicto = Proteccion.analizar(
                    Entrada(nuevo.nombre, nuevo.correo, nuevo.asunto, vista.textoAnalisis,
                        vista.enlaces, vista.adjuntos,
                        vista.autenticacion, vista.responderA, c.correo),
                    contactos, ListasNube, almacenIbans
                )
                // Only levels above SEGURO are logged, keyed as account|folder|uid.
                if (veredicto.nivel > SEGURO) {
                    Incidentes.apuntar(
                        ctx, "${c.id}|${que.name}|${nuevo.uid}", veredicto.tipo,
                        "${nuevo.visible}: ${veredicto.titulo}", Proteccion.dominioDe(nuevo.correo)
                    )
                }
                // It takes 160 characters, then collapses whitespace, so "Hola\n\n  mundo" becomes
                // "Hola mundo" and the fragment can end shorter than 160.
                val conAviso = nuevo.copy(
                    adjuntos = nuevo.adjuntos || vista.adjuntos.isNotEmpty(),
                    nivel = veredicto.nivel, aviso = veredicto.aviso,
                    fragmento = vista.texto.take(160).replace(Regex("\\s+"), " ")
                )

                // Nuevo de verdad: entrada sin leer y que no habíamos visto antes.
                if (avisar && desde >= 0 && nuevo.uid > desde && que == Carpeta.ENTRADA && !nuevo.leido) {
                    // Here `*` binds before `xor`, so this is (hash*31) xor the UID truncated to
                    // Int. With desde = -1, on a first pass or after renumbering, nothing is
                    // announced.
                    val id = c.id.hashCode() * 31 xor nuevo.uid.toInt()
                    // Sólo el peligro se avisa como tal; el resto se anuncia como correo nuevo.
                    if (veredicto.nivel == PELIGROSO) {
                        Avisos.avisar(ctx, id, "peligro", "⚠ ${veredicto.titulo}",
                            "${nuevo.visible}: ${nuevo.asunto}\n${veredicto.motivos.firstOrNull()?.texto ?: ""}")
                    } else {
                        Avisos.avisar(ctx, id, "nuevo", nuevo.visible, nuevo.asunto)
                    }
                }
                conAviso
                }
            }
        }

        val maxUid = buzon.mensajes.maxOfOrNull { it.uid } ?: 0L
        // Messages left unanalyzed on this pass (past the 25, or their text not fetched) keep the
        // mark below them, so a later pass that analyzes them still announces them.
        val pendiente = salida.filter { it.nivel < 0 }.minOfOrNull { it.uid }
        // The mark never goes back. With desde = 120 and a highest remaining UID of 118, it stays
        // 120. On a first pass it becomes the current maximum, and on an empty folder 0.
        val nuevoTope = if (desde >= 0) maxOf(desde, minOf(maxUid, (pendiente ?: Long.MAX_VALUE) - 1)) else maxUid
        // Validity is stored with the mark so the next pass can tell whether the numbers still
        // apply.
        p.edit().putLong(kMax, nuevoTope).putLong(kValidez, buzon.uidValidity).apply()
        // Guarda lo analizado junto con la validez actual del buzón.
        Buzon.guardarCache(ctx, c, que, salida, buzon.uidValidity)
        return salida
    }
}
