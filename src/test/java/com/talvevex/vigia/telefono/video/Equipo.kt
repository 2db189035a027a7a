package com.talvevex.vigia.telefono.video

import android.content.Context
import android.content.ContextWrapper
import android.content.SharedPreferences
import android.os.Looper
import java.io.File
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import org.webrtc.IceCandidate
import org.webrtc.PeerConnection
import org.webrtc.VideoTrack

/** Otro móvil en la misma prueba: sus preferencias y archivos aparte, así su identidad es otra. */
class Equipo(base: Context, private val nombre: String) : ContextWrapper(base) {
    override fun getApplicationContext(): Context = this
    override fun getSharedPreferences(n: String, modo: Int): SharedPreferences = super.getSharedPreferences("$nombre.$n", modo)
    override fun getFilesDir(): File = File(super.getFilesDir(), nombre).apply { mkdirs() }
}

/** [ctx] se presenta como [nombre] con [numero] y se da de alta en el directorio de Vigía. */
fun quienSoy(ctx: Context, nombre: String, numero: String) {
    Enlaces.guardarMisDatos(ctx, nombre, numero)
    Directorio.registrar(ctx, true)
}

/** Espera a que se cumpla [cond], dejando correr el hilo principal. */
fun esperar(segundos: Int = 20, cond: () -> Boolean) {
    val hasta = System.currentTimeMillis() + segundos * 1000L
    while (!cond()) {
        assertTrue("No llegó a tiempo", System.currentTimeMillis() < hasta)
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(50)
    }
}

/**
 * Al acabar una prueba: nadie sigue escuchando y lo pendiente del hilo principal se hace. Un cambio de estado de
 * Compose que quedara sin repartir cuando Robolectric vacía la cola dejaría parado su repartidor para las pruebas
 * que siguen.
 */
fun soltarTodo() {
    Senal.soltar()
    Buzon.cerrar()
    shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
}

/** Lo que el relé guarda para [pc] (un equipo que no corre esta app), abierto con su llave: el contenido de cada mensaje. */
fun buzon(pc: Context): List<JSONObject> {
    val r = rele.newCall(Request.Builder()
        .url("https://video.relay.example/v1/senal?${Senal.autenticacion(pc, "senal")}&desde=0").build()).execute()
    val paquetes = JSONObject(r.body!!.string()).getJSONArray("paquetes")
    return (0 until paquetes.length()).map { paquetes.getJSONObject(it) }.mapNotNull { o ->
        val p = o.getJSONObject("paquete")
        val c = Sobre.Cerrado(Identidad.deB64(p.getString("e")), Identidad.deB64(p.getString("iv")), Identidad.deB64(p.getString("x")))
        Sobre.abrir(Identidad.semilla(pc), Identidad.deB64(Identidad.pub(pc)), c,
            "vigia-mensaje|${o.getString("de")}|${Identidad.id(pc)}|${p.getString("mid")}".toByteArray())
            ?.let { JSONObject(String(it)) }
    }
}

private val rele = OkHttpClient.Builder().readTimeout(40, TimeUnit.SECONDS).build()

/** Manda un paquete de señal como el móvil [ctx], sin quedarse escuchando: lo suyo lo lee la prueba con [Buzon]. */
fun mandarComo(ctx: Context, para: String, paquete: JSONObject) {
    val cuerpo = JSONObject().put("para", para).put("paquete", paquete).toString().toRequestBody("application/json".toMediaType())
    rele.newCall(Request.Builder().url("https://video.relay.example/v1/senal/enviar?${Senal.autenticacion(ctx, "senal")}")
        .post(cuerpo).build()).execute().use { assertTrue(it.isSuccessful) }
}

/**
 * Los paquetes que el relé guarda para [ctx], leídos en orden como los leería ese móvil: un hilo aparte hace la
 * consulta larga, así la prueba sigue moviendo el hilo principal mientras espera.
 */
class Buzon(private val ctx: Context) {
    private val llegados = java.util.Collections.synchronizedList(ArrayList<JSONObject>())
    @Volatile private var abierto = true

    init {
        abiertos += this
        thread(isDaemon = true, name = "prueba-buzon") {
            var desde = 0L
            while (abierto) runCatching {
                val r = rele.newCall(Request.Builder()
                    .url("https://video.relay.example/v1/senal?${Senal.autenticacion(ctx, "senal")}&desde=$desde").build()).execute()
                val a = JSONObject(r.body!!.string()).getJSONArray("paquetes")
                for (i in 0 until a.length()) { desde = a.getJSONObject(i).getLong("n"); llegados.add(a.getJSONObject(i).getJSONObject("paquete")) }
            }
        }
    }

    /** El siguiente paquete de [tipo], quitándolo de los llegados. */
    fun esperar(tipo: String): JSONObject {
        var p: JSONObject? = null
        esperar(60) { p = synchronized(llegados) { llegados.firstOrNull { it.optString("tipo") == tipo }?.also { llegados.remove(it) } }; p != null }
        return p!!
    }

    /** Todo lo llegado hasta ahora, en orden, vaciando el buzón. */
    fun sacar(): List<JSONObject> = synchronized(llegados) { llegados.toList().also { llegados.clear() } }

    companion object {
        private val abiertos = ArrayList<Buzon>()
        /** Al acabar la prueba, nadie sigue leyendo. */
        fun cerrar() { abiertos.forEach { it.abierto = false }; abiertos.clear() }
    }
}

/** El móvil de enfrente en una llamada: su propio [Motor], y lo que manda y recibe por el relé. */
class Otro(val ctx: Context, val para: String) {
    val buzon = Buzon(ctx)
    @Volatile var estado: PeerConnection.PeerConnectionState? = null
    @Volatile var remoto: VideoTrack? = null
    var cid = ""
    var sala = ""
    /** En una llamada de grupo los paquetes llevan otro tipo y la sala. */
    var grupo = false
    @Volatile var salio = false
    val motor = Motor(ctx, object : Motor.Eventos {
        override fun candidato(c: IceCandidate) {
            mandar(if (grupo) "g-ice" else "ice", JSONObject().put("mid", c.sdpMid).put("linea", c.sdpMLineIndex).put("cand", c.sdp))
        }
        override fun estado(e: PeerConnection.PeerConnectionState) { estado = e }
        override fun videoRemoto(t: VideoTrack) { remoto = t }
    })

    fun mandar(tipo: String, o: JSONObject = JSONObject()) =
        mandarComo(ctx, para, o.put("tipo", tipo).put(if (grupo) "sala" else "cid", if (grupo) sala else cid))

    /**
     * Lo que haría la app de enfrente en una llamada de grupo con quien la prueba llama: contestar a la llamada,
     * ofrecer a quien entra, responder a una oferta, tomar sus candidatos. Sigue hasta [hecho].
     */
    fun atenderGrupo(hecho: () -> Boolean) {
        grupo = true
        esperar(60) {
            for (p in buzon.sacar()) when (p.optString("tipo")) {
                "g-llamada" -> { sala = p.getString("sala"); mandar("g-unirse", JSONObject().put("n", "").put("m", "")) }
                "g-unirse" -> { motor.iniciar(JSONArray(), false, true); motor.crearOferta { mandar("g-oferta", JSONObject().put("sdp", it.description)) } }
                "g-oferta" -> {
                    motor.iniciar(JSONArray(), false, true, esOferta = false)
                    motor.ponerRemota("offer", p.getString("sdp")) { motor.crearRespuesta { mandar("g-respuesta", JSONObject().put("sdp", it.description)) } }
                }
                "g-respuesta" -> motor.ponerRemota("answer", p.getString("sdp"))
                "g-ice" -> motor.anadirCandidato(IceCandidate(p.getString("mid"), p.getInt("linea"), p.getString("cand")))
                "g-salir" -> salio = true
            }
            hecho()
        }
    }
}
