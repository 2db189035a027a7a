package com.talvevex.vigia.telefono.video

import android.content.Context
import android.content.ContextWrapper
import android.content.SharedPreferences
import android.os.Looper
import java.io.File
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf

/** Otro móvil en la misma prueba: sus preferencias y archivos aparte, así su identidad es otra. */
class Equipo(base: Context, private val nombre: String) : ContextWrapper(base) {
    override fun getApplicationContext(): Context = this
    override fun getSharedPreferences(n: String, modo: Int): SharedPreferences = super.getSharedPreferences("$nombre.$n", modo)
    override fun getFilesDir(): File = File(super.getFilesDir(), nombre).apply { mkdirs() }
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

/** Lo que el relé guarda para [pc] (un equipo que no corre esta app), abierto con su llave: el contenido de cada mensaje. */
fun buzon(pc: Context): List<JSONObject> {
    val r = OkHttpClient().newCall(Request.Builder()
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
