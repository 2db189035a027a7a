/*
 * Runs one sync cycle between the phone's contacts and an encrypted agenda kept in a cloud vault,
 * and schedules that cycle as background jobs. sincronizar holds a lock and calls intento up to
 * three times while the upload is rejected with a version conflict. intento downloads and opens
 * the cloud copy, reads the phone through leerMovil, and merges both with the last agreed base
 * from disk. It then applies creations, changes and deletions on the phone, uploads the sealed
 * merge when needed and stores that merge as the new base. The base file and the "sincro-agenda"
 * preferences are the state carried between cycles.
 */
package com.talvevex.vigia.telefono.nube

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.provider.ContactsContract
import com.talvevex.vigia.comun.Agenda
import com.talvevex.vigia.nube.CuentaPluma
import com.talvevex.vigia.telefono.Contactos
import com.talvevex.vigia.telefono.Ficha
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Orquestador de cada ciclo: descarga la copia, la mezcla con la agenda,
 * escribe los cambios en el teléfono, sube la mezcla sellada cuando hace
 * falta y, cuando la nube la acepta, actualiza la base local. Si chocan
 * versiones, el ciclo se repite hasta tres veces.
 */
object Sincro {
    /**
     * File under filesDir holding the last merged agenda, in the same JSON form as the cloud
     * plaintext; intento passes it to the merge as the common base.
     */
    private const val BASE = "agenda-base.json"
    /**
     * Job id of the periodic job; the contact-change job uses TRABAJO + 1, and the job service
     * tells the two apart by this value.
     */
    internal const val TRABAJO = 7301

    /**
     * total is the size of the merged agenda, the next three count phone-side operations, and
     * subido is taken from the merge's subir flag.
     */
    data class Informe(val total: Int, val creados: Int, val cambiados: Int, val borrados: Int, val subido: Boolean)

    /**
     * Status text saved after a successful cycle; null before the first one or after
     * olvidarEstado.
     */
    fun ultimo(ctx: Context): String? = ctx.getSharedPreferences("sincro-agenda", Context.MODE_PRIVATE).getString("ultimo", null)
    private fun apuntar(ctx: Context, texto: String) = ctx.getSharedPreferences("sincro-agenda", Context.MODE_PRIVATE).edit().putString("ultimo", texto).apply()

    /**
     * Borra la base local y las preferencias de la sincronización y cancela
     * el trabajo periódico. No elimina contactos del teléfono.
     */
    fun olvidarEstado(ctx: Context) {
        /**
         * Once the file is gone, leerBase returns null, so the next merge runs with no base.
         */
        File(ctx.filesDir, BASE).delete()
        ctx.getSharedPreferences("sincro-agenda", Context.MODE_PRIVATE).edit().clear().apply()
        ctx.getSystemService(JobScheduler::class.java)?.cancel(TRABAJO)
    }

    /** Lee la agenda del teléfono en el modelo abierto Persona con su id local. */
    fun leerMovil(ctx: Context): Pair<Map<String, Persona>, Map<String, Long>> {
        // Holds the name and starred flag per contact id. Contacts with only e-mails count too,
        // as the cloud copy creates them; rows without a display name are skipped.
        val base = HashMap<Long, Pair<String, Boolean>>()
        (ctx.contentResolver.query(
            ContactsContract.Contacts.CONTENT_URI,
            arrayOf(ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.STARRED),
            null, null, null
        ) ?: throw IOException("No se puede leer la agenda.")).use { c ->
            while (c.moveToNext()) {
                val nombre = c.getString(1) ?: continue
                // STARRED is read as true only when the column holds 1.
                base[c.getLong(0)] = nombre to (c.getInt(2) == 1)
            }
        }

        val telefonos = HashMap<Long, MutableList<String>>()
        val correos = HashMap<Long, MutableList<String>>()
        // A null cursor here is tolerated, unlike the first query; every contact then gets empty
        // phone and e-mail lists.
        ctx.contentResolver.query(
            ContactsContract.Data.CONTENT_URI,
            arrayOf(ContactsContract.Data.CONTACT_ID, ContactsContract.Data.MIMETYPE, ContactsContract.Data.DATA1),
            "${ContactsContract.Data.MIMETYPE} IN (?,?)",
            arrayOf(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE),
            "${ContactsContract.Data.IS_PRIMARY} DESC"
        )?.use { c ->
            while (c.moveToNext()) {
                val id = c.getLong(0)
                val valor = c.getString(2)?.trim() ?: continue
                if (valor.isEmpty()) continue
                val destino = if (c.getString(1) == ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE) telefonos else correos
                // Values are appended in cursor order, so sorting by IS_PRIMARY DESC puts a
                // contact's primary number or address first in its list.
                destino.getOrPut(id) { mutableListOf() }.add(valor)
            }
        }

        val porClave = LinkedHashMap<String, Persona>()
        val idPorClave = HashMap<String, Long>()
        for ((id, meta) in base) {
            val (nombre, favorito) = meta
            val persona = Persona(
                nombre = nombre.trim(),
                telefonos = telefonos[id].orEmpty(),
                correos = correos[id].orEmpty(),
                favorito = favorito
            )
            // Contacts with an empty key never take part in the merge.
            if (persona.clave.isEmpty()) continue
            // Si dos ids comparten clave, se unen en una sola persona y se
            // conserva el primer id encontrado.
            val previo = porClave[persona.clave]
            // The starred flag is ORed, so joining a starred and an unstarred entry gives a
            // starred person.
            porClave[persona.clave] = if (previo == null) persona
                else Persona.unir(previo, persona).copy(favorito = previo.favorito || persona.favorito)
            // Only this first id is recorded, so later updates and deletions in intento touch that
            // contact alone.
            idPorClave.putIfAbsent(persona.clave, id)
        }
        return porClave to idPorClave
    }

    /**
     * This format is used both for the base file and for the plaintext sealed into the cloud
     * envelope.
     */
    private fun aJson(m: Map<String, Persona>): JSONObject {
        val lista = JSONArray()
        for (p in m.values) lista.put(JSONObject()
            .put("nombre", p.nombre)
            .put("telefonos", JSONArray(p.telefonos))
            .put("correos", JSONArray(p.correos))
            .put("favorito", p.favorito))
        return JSONObject().put("model", "vigia-agenda-1").put("contactos", lista)
    }

    private fun deJson(j: JSONObject): Map<String, Persona> {
        // A missing or different model tag fails here; leerBase turns that into "no base", while
        // intento lets the error end the attempt.
        if (j.optString("model") != "vigia-agenda-1") throw IOException("La copia de la nube no es una agenda de Vigía.")
        val r = LinkedHashMap<String, Persona>()
        val lista = j.getJSONArray("contactos")
        for (i in 0 until lista.length()) {
            val obj = lista.getJSONObject(i)
            // A missing array gives an empty list rather than an error.
            fun campo(nombre: String) = obj.optJSONArray(nombre)?.let { a -> List(a.length()) { a.getString(it) } }.orEmpty()
            val persona = Persona(obj.getString("nombre"), campo("telefonos"), campo("correos"),
                obj.optBoolean("favorito", false))
            // Entries with an empty key are dropped, and a later entry with the same key replaces
            // an earlier one.
            if (persona.clave.isNotEmpty()) r[persona.clave] = persona
        }
        return r
    }

    /**
     * Any read or parse failure is treated the same as having no base file.
     */
    private fun leerBase(ctx: Context): Map<String, Persona>? = try {
        File(ctx.filesDir, BASE).takeIf { it.exists() }
            ?.let { deJson(JSONObject(it.readText())) }
    } catch (_: Exception) { null }

    /** Ejecuta un ciclo completo; lanza una excepción con un mensaje para pantalla. */
    fun sincronizar(ctx: Context): Informe = synchronized(LOCK) {
        // Without a linked account, nothing is read or sent.
        val acceso = CuentaPluma.acceso(ctx) ?: throw IOException(
            "Une primero Vigía Teléfono con tu cuenta de plumanube.app.")
        var ultimoConflicto: Conflicto? = null
        // Only Conflicto is caught for a retry; any other exception leaves at once. Three
        // conflicts in a row end in the IOException below, with the last conflict as its cause.
        repeat(3) {
            // With total 120, creados 2 and cambiados 1, the status reads "Copia al día: 120
            // contactos, 3 traídos de la nube" followed by the date and time.
            try { return intento(ctx, acceso).also { apuntar(ctx, "Copia al día: ${it.total} contactos" +
                (if (it.creados + it.cambiados > 0) ", ${it.creados + it.cambiados} traídos de la nube" else "") +
                " · " + SimpleDateFormat("dd/MM HH:mm", Locale("es", "ES")).format(Date())) } }
            catch (c: Conflicto) { ultimoConflicto = c }
        }
        throw IOException("La copia ha cambiado mientras se guardaba. Prueba otra vez.", ultimoConflicto)
    }

    private fun intento(ctx: Context, acceso: CuentaPluma.Acceso): Informe {
        val (estadoNube, nube) = CuentaPluma.pedir(
            "https://boveda.example/v1/vault", codigo = acceso.codigo)
        if (estadoNube == 401) throw IOException("La nube no acepta la vinculación. Vuelve a unir la cuenta.")
        if (estadoNube != 200 || nube == null) throw IOException("La nube respondió $estadoNube.")
        // This version is sent back as "base" with the PUT, so the server can answer 409 if the
        // vault moved on in between.
        val versionBase = nube.optLong("version", 0)
        val sobreNube = nube.optJSONObject("document")
        // With no document in the vault, the cloud side of the merge is an empty map.
        val deLaNube = sobreNube?.let {
            val e = it.getJSONObject("envelope")
            deJson(JSONObject(Cifrado.abrir(Cifrado.Sobre(
                e.getString("salt"), e.getString("nonce"), e.getString("cipher")), acceso.clave)))
        }.orEmpty()

        val (movil, ids) = leerMovil(ctx)
        // The base is used only while the cloud holds a document; with no cloud copy, the merge
        // gets null even if a base file exists.
        val base = if (sobreNube == null) null else leerBase(ctx)
        val resultado = Mezcla.mezclar(movil, deLaNube, base)

        for (p in resultado.crearEnMovil) {
            // A null id in the Ficha asks Contactos.guardar to create a new contact.
            Contactos.guardar(ctx, Ficha(null, p.nombre, p.telefonos, p.correos, null, p.favorito), null)
        }
        for (p in resultado.cambiarEnMovil) {
            // Changes whose key has no phone id are skipped.
            val id = ids[p.clave] ?: continue
            val anterior = movil[p.clave]
            // Example: the old entry differs only in favorito, so copying it with the new flag
            // gives the same huella and takes the cheaper path.
            if (anterior != null && anterior.copy(favorito = p.favorito).huella() == p.huella()) {
                // Solo ha cambiado el favorito; no se reescribe la ficha entera.
                Contactos.favorito(ctx, id, p.favorito)
            } else
                Contactos.guardar(ctx, Ficha(id, p.nombre, p.telefonos, p.correos, null, p.favorito), null)
        }
        // Keys with no phone id are ignored.
        for (clave in resultado.borrarDelMovil) ids[clave]?.let { Contactos.borrar(ctx, it) }
        // Si el teléfono ha cambiado, se olvida lo que Agenda tenía leído.
        if (resultado.crearEnMovil.isNotEmpty() || resultado.cambiarEnMovil.isNotEmpty() || resultado.borrarDelMovil.isNotEmpty())
            Agenda.olvidar()

        // The same text is uploaded and then stored as the new base, keeping both sides identical
        // after a successful cycle.
        val sello = aJson(resultado.final).toString()
        // An upload also happens when the vault has no document yet, so the first cycle creates
        // one.
        if (resultado.subir || sobreNube == null) {
            val sobre = Cifrado.sellar(sello, acceso.clave)
            // The existing vaultId is reused when present and non-empty; otherwise a random UUID
            // starts a new vault.
            val documento = JSONObject()
                .put("model", "pluma-vault-container-1")
                .put("vaultId", sobreNube?.optString("vaultId")?.takeIf { it.isNotEmpty() } ?: UUID.randomUUID().toString())
                .put("envelope", JSONObject()
                    .put("format", "pluma-encrypted-1").put("kdf", "scrypt-32768-8-1")
                    .put("salt", sobre.salt).put("nonce", sobre.nonce).put("cipher", sobre.cipher))
            val (estadoGuardar, respuesta) = CuentaPluma.pedir(
                "https://boveda.example/v1/vault",
                JSONObject().put("base", versionBase).put("document", documento), codigo = acceso.codigo, metodo = "PUT")
            // Phone changes already made stay in place; the retry re-reads the phone and the cloud
            // before merging again.
            if (estadoGuardar == 409) throw Conflicto()
            // The server's "error" text is preferred when it is non-empty, for display to the
            // user.
            if (estadoGuardar != 200) throw IOException(respuesta?.optString("error")?.takeIf { it.isNotEmpty() }
                ?: "La nube respondió $estadoGuardar.")
        }
        // The base is written only after a successful upload, or when no upload was needed.
        // Writing a temporary file and renaming it means a failed write leaves the previous base
        // intact.
        val temporal = File(ctx.filesDir, "$BASE.tmp").apply { writeText(sello) }
        temporal.renameTo(File(ctx.filesDir, BASE))
        return Informe(resultado.final.size, resultado.crearEnMovil.size, resultado.cambiarEnMovil.size,
            resultado.borrarDelMovil.size, resultado.subir)
    }

    /** Programa la copia cada seis horas y el seguimiento de cambios en los contactos. */
    fun programar(ctx: Context) {
        // Without a JobScheduler, nothing is scheduled.
        val planificador = ctx.getSystemService(JobScheduler::class.java) ?: return
        // 6 * 3_600_000 ms is 21,600,000 ms, or six hours; the job is persisted so it survives a
        // reboot.
        planificador.schedule(
            JobInfo.Builder(TRABAJO, ComponentName(ctx, TrabajoSincro::class.java))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setPeriodic(6 * 3_600_000L)
                .setPersisted(true).build()
        )
        // A one-shot job triggered by changes under the Contacts URI. It runs 60 s after the last
        // change, and at most 600 s after the first, so bursts of edits give one sync.
        planificador.schedule(
            JobInfo.Builder(TRABAJO + 1, ComponentName(ctx, TrabajoSincro::class.java))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .addTriggerContentUri(JobInfo.TriggerContentUri(ContactsContract.Contacts.CONTENT_URI,
                    JobInfo.TriggerContentUri.FLAG_NOTIFY_FOR_DESCENDANTS))
                .setTriggerContentUpdateDelay(60_000).setTriggerContentMaxDelay(600_000).build()
        )
    }

    /**
     * Serialises cycles started by the app and by TrabajoSincro within this process.
     */
    private val LOCK = Object()
    /**
     * Marks an HTTP 409 answer so that sincronizar retries instead of failing.
     */
    private class Conflicto : IOException()
}
