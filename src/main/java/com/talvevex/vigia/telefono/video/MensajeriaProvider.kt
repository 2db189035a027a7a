package com.talvevex.vigia.telefono.video

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import com.talvevex.vigia.telefono.nube.Cifrado
import com.talvevex.vigia.nube.CuentaPluma
import org.json.JSONObject
import java.util.UUID

/**
 * Mensajería cifrada atendida por `call()`: datos de la copia, firmas,
 * envío de mensajes, consulta de conversación y controles.
 */
class MensajeriaProvider : ContentProvider() {

    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        val ctx = context ?: return null

        if (method == "copia") {
            val acceso = CuentaPluma.acceso(ctx) ?: return null    // sin pluma no hay llave de la copia
            val clave = acceso.clave.toByteArray(Charsets.UTF_8)
            val id = Cifrado.hmac(clave, "vigia-mensajes/v1/copia-id")
                .joinToString("") { "%02x".format(it) }
            return Bundle().apply {
                putString("id", id)
                putByteArray("clave", Cifrado.hmac(clave, "vigia-mensajes/v1/copia-clave"))
            }
        }

        if (arg == null) return null

        return when (method) {

            // Firma de autenticación para una acción.
            "firma" -> {
                // Sólo para las acciones conocidas.
                if (arg !in setOf("adjunto", "bajar", "copia")) return null
                Bundle().apply {
                    putString("q", Senal.autenticacion(ctx, arg))
                }
            }

            // Enviar un mensaje cifrado.
            "enviar" -> {
                val extras = extras ?: return null
                val cuerpo = extras.getString("texto") ?: return null
                val mid = extras.getString("mid") ?: UUID.randomUUID().toString()
                // Metadatos opcionales; si no son JSON válido se ignoran.
                val ext = extras.getString("extra")?.let {
                    try { JSONObject(it) } catch (_: Exception) { null }
                }
                Bundle().apply {
                    putBoolean("ok", MensajeCifrado
                        .enviar(ctx, arg, cuerpo, mid, ext))
                }
            }

            // ¿Hay conversación y está verificada?
            "tiene" -> {
                val destino = MensajeCifrado.destino(ctx, arg)
                Bundle().apply {
                    putBoolean("tiene", destino != null)
                    val enlace = destino?.let { Enlaces.porId(ctx, it.id) }
                    putBoolean("verificado", enlace?.verificado == true)
                }
            }

            // Un acuse, un "escribiendo" o un borrado: se manda como "enviar",
            // con cuerpo vacío y el control en los metadatos.
            "control" -> {
                val extras = extras ?: return null
                val k = extras.getString("k") ?: return null
                // Sólo los controles conocidos.
                if (k !in setOf("acuse", "escribiendo", "borrar")) return null
                val d = extras.getString("datos")?.let {
                    try { JSONObject(it) } catch (_: Exception) { null }
                } ?: JSONObject()
                Bundle().apply {
                    putBoolean("ok", MensajeCifrado
                        .enviar(ctx, arg, "", UUID.randomUUID().toString(),
                            org.json.JSONObject().put("k", k).put("d", d)))
                }
            }


            else -> null
        }
    }

    // Sin uso: sólo se atiende `call()`.
    override fun query(u: Uri, p: Array<out String>?, s: String?, sa: Array<out String>?, o: String?): Cursor? = null
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int = 0
    override fun onCreate(): Boolean = true
}
