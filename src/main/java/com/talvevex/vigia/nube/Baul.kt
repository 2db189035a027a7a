package com.talvevex.vigia.nube

import android.content.Context
import com.talvevex.vigia.comun.nube.Copia
import java.io.IOException
import java.util.UUID
import org.json.JSONObject

/**
 * Lee y guarda la copia cifrada de la bóveda en `/v1/vault` de la nube: un
 * `GET` para recibir la versión y el sobre, y un `PUT` con `{base, document}`
 * para guardar la nueva.
 */
object Baul {

    private const val URL_BOVEDA = "https://almacen.example/v1/vault"

    /** Lo que la nube tenía: la versión y, si hay copia, su contenido. */
    class Leido(
        /** Versión de la copia; el `base` del siguiente guardado. */
        val version: Long,
        /** Identificador de la bóveda en la nube; `null` si aún no hay uno. */
        val vaultId: String?,
        /** El contenido descifrado de la copia; `null` si aún no hay copia. */
        val contenido: JSONObject?
    )

    /** Choque de guardado: la nube respondió 409 porque la copia cambió. */
    class Conflicto : IOException("La copia ha cambiado mientras se guardaba.")

    /**
     * Lee la copia de la bóveda en la nube. Sin copia, devuelve `contenido`
     * nulo. Una copia de OTRO modelo se rechaza.
     */
    fun leer(acceso: CuentaPluma.Acceso, copia: Copia): Leido {
        val (codigo, doc) = CuentaPluma.pedir(URL_BOVEDA, null, acceso.codigo)
        if (codigo == 401) throw IOException("La nube no acepta la cuenta. Vuelve a entrar con Pluma ID.")
        if (codigo != 200 || doc == null) throw IOException("La nube respondió $codigo.")
        val version = doc.optLong("version", 0)
        /**
         * No stored document means there is no copy yet. The version is still returned so the
         * first save can send it as `base`, and vaultId stays null.
         */
        val guardado = doc.optJSONObject("document") ?: return Leido(version, null, null)
        val sobre = guardado.getJSONObject("envelope")
        /**
         * The envelope is opened with the account key from `acceso`. A wrong key or an altered
         * envelope throws in AES-GCM before any JSON is parsed.
         */
        val claro = Cifrado.abrir(
            Cifrado.Sobre(
                sobre.getString("salt"), sobre.getString("nonce"),
                sobre.getString("cipher")
            ),
            acceso.clave
        )
        val contenido = JSONObject(claro)
        /**
         * The model can only be checked after decryption, because it is stored inside the
         * encrypted content.
         */
        if (contenido.optString("model") != copia.modelo) {
            throw IOException("La copia de la nube no es de este tipo (${copia.modelo}).")
        }
        /**
         * optString gives an empty string for a missing vaultId. That is turned into null, so the
         * next save generates a UUID.
         */
        return Leido(version, guardado.optString("vaultId").ifEmpty { null }, contenido)
    }

    /**
     * Sella `contenido` y lo guarda como la nueva copia a partir de la versión
     * de `base`. Si la nube cambió entretanto, lanza [Conflicto].
     */
    fun guardar(acceso: CuentaPluma.Acceso, base: Leido, contenido: JSONObject) {
        val bloque = Cifrado.sellar(contenido.toString(), acceso.clave)
        val documento = JSONObject()
            .put("model", "pluma-vault-container-1")
            .put("vaultId", base.vaultId ?: UUID.randomUUID().toString())
            .put(
                "envelope", JSONObject()
                    .put("format", "pluma-encrypted-1")
                    .put("kdf", "scrypt-32768-8-1")
                    .put("salt", bloque.salt)
                    .put("nonce", bloque.nonce)
                    .put("cipher", bloque.cipher)
            )
        // `base` is the version read earlier. A 409 reply is raised as Conflicto, so callers can
        // tell a changed copy apart from other failures.
        val (codigo, doc) = CuentaPluma.pedir(
            URL_BOVEDA,
            JSONObject().put("base", base.version).put("document", documento),
            acceso.codigo, "PUT"
        )
        if (codigo == 409) throw Conflicto()
        if (codigo != 200) {
            // The service's own `error` text is preferred. A missing body or an empty message
            // falls back to the status code.
            throw IOException(doc?.optString("error")?.ifEmpty { null } ?: "La nube respondió $codigo.")
        }
    }

    /** El acceso de la cuenta Pluma ID para esta copia; falla si aún no se ha entrado. */
    fun acceso(ctx: Context, copia: Copia): CuentaPluma.Acceso {
        return CuentaPluma.acceso(ctx, copia)
            ?: throw IOException("Entra primero con tu cuenta de cuentas.example (Pluma ID).")
    }
}
