/*
 * Servidor de pruebas: stand-in for every server the apps call (the *.example hosts, plumanube.app, the threat
 * feeds, the OAuth hosts of Google and Microsoft). One JDK HttpsServer on port 443 of a loopback address answers each host by its
 * Host header, keeps its state in memory and does the real work (no canned answers). The app's URLs stay as they
 * are: stubs/hosts sends those names to this machine (-Djdk.net.hosts.file) and the certificate that pom.xml makes
 * with keytool carries every name of stubs/hosts, trusted by the tests (-Djavax.net.ssl.trustStore).
 * It runs in its own process (inside the Robolectric JVM the TLS handshake is reset): the tests and Arranque start
 * it with ServidorPrueba (src/test), on a loopback address of their checkout that they write into the hosts file
 * the test JVM reads, and it ends when its parent closes its standard input.
 *
 *   java -cp <class path> servidor.ServidorKt <keystore.p12> <clave> <carpeta> [<dirección>, si no 127.0.0.1]
 *
 * <carpeta> holds the files that the run or test serves (feeds, logos, listas.tsv): the file for
 * https://<host>/<ruta> is <carpeta>/<host>/<ruta> (a path ending in "/" takes "index"), see [archivo].
 *
 * Adding a family of endpoints: write `object X` in stubs/servidor/X.kt with functions `(Peticion) -> Respuesta`
 * (state in memory, @Synchronized), and register each host and path prefix it answers with one line in [rutas]
 * below. The longest matching prefix of the host wins; anything unmatched gets 404.
 */
package servidor

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlin.system.exitProcess

class Ruta(val host: String, val prefijo: String, val atender: (Peticion) -> Respuesta)

/** Las familias: una línea por host y prefijo de ruta. */
val rutas = listOf(
    Ruta("urlhaus.abuse.ch", "/", Fuentes::atender),
    Ruta("raw.githubusercontent.com", "/", Fuentes::atender),
    Ruta("servicio.example", "/v1/", Identificacion::atender),
    Ruta("listas.example", "/v1/", Listas::atender),
    Ruta("reputacion.vigia.example", "/v1/", Listas::atender),
    Ruta("almacen.example", "/v1/vault", Boveda::atender),
    Ruta("boveda.example", "/v1/vault", Boveda::atender),
    Ruta("plumanube.app", "/oauth/", PlumaOAuth::atender),
    Ruta("accounts.google.com", "/o/oauth2/v2/auth", OAuth::autorizar),
    Ruta("oauth2.googleapis.com", "/token", OAuth::token),
    Ruta("openidconnect.googleapis.com", "/v1/userinfo", OAuth::usuario),
    Ruta("login.microsoftonline.com", "/common/oauth2/v2.0/authorize", OAuth::autorizar),
    Ruta("login.microsoftonline.com", "/common/oauth2/v2.0/token", OAuth::token),
    Ruta("video.servicio.example", "/v1/cuenta", Video::cuenta),
    Ruta("video.servicio.example", "/v1/equipos", Video::equipos),
    Ruta("video.relay.example", "/v1/push", Video::push),
    Ruta("video.relay.example", "/v1/senal", Senales::senal),
    Ruta("video.relay.example", "/v1/ice", Senales::ice),
    Ruta("video.relay.example", "/v1/sala", Senales::sala),
    Ruta("video.servicio.example", "/v1/directorio", Senales::directorio),
    Ruta("video.backend.example", "/v1/adjunto", Video::adjunto),
    Ruta("video.copias.example", "/v1/copia/", Video::copia),
    Ruta("plumanube.app", "/v1/", Pluma::atender),
)

/** La carpeta de los archivos que sirve el servidor (tercer argumento). */
lateinit var carpeta: File

class Peticion(val metodo: String, val host: String, val ruta: String, val consulta: Map<String, String>,
               private val intercambio: HttpExchange, val cuerpo: ByteArray) {
    fun cabecera(nombre: String): String? = intercambio.requestHeaders.getFirst(nombre)

    /** El cuerpo como objeto JSON, o null si no lo es. */
    @Suppress("UNCHECKED_CAST")
    fun json(): Map<String, Any?>? = try { Json.leer(String(cuerpo, Charsets.UTF_8)) as? Map<String, Any?> } catch (_: Exception) { null }

    /** El cuerpo como formulario application/x-www-form-urlencoded. */
    fun formulario(): Map<String, String> = partir(String(cuerpo, Charsets.UTF_8))
}

class Respuesta(val codigo: Int, val cuerpo: ByteArray, val tipo: String, val cabeceras: Map<String, String> = emptyMap())

/** Respuesta JSON con los [campos] que no son null (org.json de Android lee un null como "null"). */
fun json(codigo: Int, vararg campos: Pair<String, Any?>) =
    Respuesta(codigo, Json.escribir(campos.filter { it.second != null }.toMap()).toByteArray(), "application/json; charset=utf-8")

fun bytes(b: ByteArray, tipo: String = "application/octet-stream") = Respuesta(200, b, tipo)

fun error(codigo: Int, texto: String) = json(codigo, "ok" to false, "error" to texto)

/** El archivo que corresponde a la petición en la carpeta servida, o null si no hay. */
fun archivo(p: Peticion): File? = archivo(p.host, p.ruta)

fun archivo(host: String, ruta: String): File? {
    val relativo = host + ruta + if (ruta.endsWith("/")) "index" else ""
    if (relativo.split('/').any { it == ".." }) return null
    return File(carpeta, relativo).takeIf { it.isFile }
}

private fun partir(q: String?): Map<String, String> =
    q.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
        URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
    }

private fun atender(x: HttpExchange) {
    val r = try {
        val host = x.requestHeaders.getFirst("Host").orEmpty().substringBefore(':').lowercase()
        val ruta = x.requestURI.path ?: "/"
        val p = Peticion(x.requestMethod, host, ruta, partir(x.requestURI.rawQuery), x, x.requestBody.readBytes())
        rutas.filter { it.host == host && ruta.startsWith(it.prefijo) }.maxByOrNull { it.prefijo.length }
            ?.atender?.invoke(p) ?: error(404, "Nada en $host$ruta")
    } catch (e: Exception) {
        e.printStackTrace()
        error(500, e.toString())
    }
    x.responseHeaders.add("Content-Type", r.tipo)
    r.cabeceras.forEach { (k, v) -> x.responseHeaders.add(k, v) }
    x.sendResponseHeaders(r.codigo, if (r.cuerpo.isEmpty()) -1 else r.cuerpo.size.toLong())
    x.responseBody.use { it.write(r.cuerpo) }
}

fun main(args: Array<String>) {
    if (args.size !in 3..4) {
        System.err.println("uso: servidor.ServidorKt <keystore.p12> <clave> <carpeta> [<dirección>]")
        exitProcess(2)
    }
    val clave = args[1].toCharArray()
    carpeta = File(args[2]).apply { mkdirs() }
    val almacen = KeyStore.getInstance("PKCS12").apply { FileInputStream(args[0]).use { load(it, clave) } }
    val llaves = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(almacen, clave) }
    val tls = SSLContext.getInstance("TLS").apply { init(llaves.keyManagers, null, null) }
    val direccion = args.getOrElse(3) { "127.0.0.1" }
    val servidor = HttpsServer.create(InetSocketAddress(direccion, 443), 0)
    servidor.httpsConfigurator = HttpsConfigurator(tls)
    servidor.executor = Executors.newCachedThreadPool()
    servidor.createContext("/") { atender(it) }
    servidor.start()
    println("servidor: escuchando en $direccion:443")
    System.out.flush()
    // Sin padre (su entrada estándar se cierra) no hay servidor.
    while (System.`in`.read() >= 0) { }
    exitProcess(0)
}
