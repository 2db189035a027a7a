package com.talvevex.vigia.telefono.video

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.Uri
import android.os.Bundle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.firebase.messaging.RemoteMessage
import com.talvevex.vigia.ServidorPrueba
import com.talvevex.vigia.telefono.MainActivity
import com.talvevex.vigia.telefono.TelefonoPrueba
import java.nio.file.Paths
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.manifest.AndroidManifest
import org.robolectric.shadows.ShadowLooper

/** La cuenta, "quién soy" en el directorio, la espera y el aviso push (trabajos 1 a 4). */
@RunWith(AndroidJUnit4::class)
class EsperaYCuentaTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Before fun servidor() = ServidorPrueba.arrancar()
    @After fun soltar() = soltarTodo()

    /** Lo que hace el navegador: la página de plumanube.app con el correo, y la vuelta a la app. */
    private fun navegador(url: String, correo: String): Uri {
        val r = OkHttpClient.Builder().followRedirects(false).build()
            .newCall(Request.Builder().url("$url&login_hint=$correo").build()).execute()
        return Uri.parse(r.header("Location")!!)
    }

    @Test
    fun entrarLatirYSalir() {
        CuentaVigia.entrar(app)
        val web = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, web.action)
        val vuelta = navegador(web.dataString!!, "ana@correo.example")
        assertTrue(vuelta.toString().startsWith(CuentaVigia.VUELTA))
        Robolectric.buildActivity(PlumaVueltaActivity::class.java, Intent(Intent.ACTION_VIEW, vuelta)).create()
        // El hilo de la entrada guarda el número y después el correo: se espera a lo último.
        esperar { CuentaVigia.dentro(app) && CuentaVigia.correo(app).isNotEmpty() }
        assertTrue(CuentaVigia.esNumeroVigia(CuentaVigia.numero(app)))
        assertEquals("ana@correo.example", CuentaVigia.correo(app))

        // Pasadas 20 h, el latido pregunta al servidor y la cuenta sigue.
        val prefs = app.getSharedPreferences("video_cuenta", Context.MODE_PRIVATE)
        prefs.edit().putLong("latido", 0L).commit()
        CuentaVigia.latido(app)
        assertTrue(prefs.getLong("latido", 0L) > 0L)

        // Al salir, el móvil la olvida y el servidor también: un latido ya no la encuentra.
        val numero = CuentaVigia.numero(app)
        CuentaVigia.salir(app)
        assertFalse(CuentaVigia.dentro(app))
        // (la salida va al servidor en otro hilo: se vuelve a preguntar hasta que el servidor la haya olvidado)
        esperar {
            prefs.edit().putString("numero", numero).putLong("latido", 0L).commit()
            CuentaVigia.latido(app)
            !CuentaVigia.dentro(app)
        }
    }

    @Test
    fun quienSoyEnElDirectorio() {
        val otro = Equipo(app, "otro")
        val tercero = Equipo(app, "tercero")
        Enlaces.guardarMisDatos(app, "Ana", "699 111 222")
        Directorio.registrar(app, true)
        assertEquals("ok", Directorio.estado(app))
        assertEquals("699 111 222", Directorio.miNumero(app))

        val e = Directorio.buscar(otro, "+34 699-111-222")!!
        assertEquals(Identidad.id(app), e.id)
        assertEquals(Identidad.pub(app), e.pub)
        assertFalse(e.verificado)
        assertEquals(null, Directorio.buscar(otro, "699 999 999"))

        // Otro móvil, de otra persona, con el mismo número: no se lo queda.
        Enlaces.guardarMisDatos(tercero, "Falsa", "699111222")
        Directorio.registrar(tercero, true)
        assertEquals("ocupado", Directorio.estado(tercero))
        assertEquals(Identidad.id(app), Directorio.buscar(otro, "699111222")!!.id)
    }

    @Test
    fun esperaConLaAppCerrada() {
        Enlaces.guardarMisDatos(app, "Ana", "699111333")
        // Un Teléfono recién instalado: abrirlo arranca la espera, sin tocar el ajuste.
        TelefonoPrueba.preparar()
        ActivityScenario.launch(MainActivity::class.java).close()
        val espera = generateSequence { shadowOf(app).nextStartedService }.toList()
            .single { it.component?.className == ServicioVideo::class.java.name }
        val servicio = Robolectric.buildService(ServicioVideo::class.java, espera).create().startCommand(0, 1)
        val aviso = shadowOf(servicio.get()).lastForegroundNotification
        assertEquals("Disponible para videollamadas cifradas", aviso.extras.getString("android.text"))
        // Android 14 no deja pedir un tipo de primer plano que el manifiesto no declare.
        val tipos = mapOf("specialUse" to ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE, "dataSync" to ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC,
            "microphone" to ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE, "camera" to ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA)
        val declarados = AndroidManifest(Paths.get("src/main/AndroidManifest.xml"), null, null)
            .getServiceData(ServicioVideo::class.java.name).allAttributes["android:foregroundServiceType"]!!
            .split("|").map { tipos.getValue(it) }.fold(0, Int::or)
        fun declarado() = servicio.get().foregroundServiceType.let { it != 0 && (declarados and it) == it }
        assertTrue(declarado())
        // Se registra en el directorio y escucha: lo que otro le manda llega.
        esperar { Directorio.estado(app) == "ok" }
        val otro = Equipo(app, "otro")
        Enlaces.guardarMisDatos(otro, "Bea", "699111444")
        Directorio.registrar(otro, true)
        assertTrue(MensajeCifrado.enviar(otro, "699111333", "¿Estás?"))
        esperar { shadowOf(app).broadcastIntents.any { it.action == MensajeCifrado.RECIBIDO && it.getStringExtra("texto") == "¿Estás?" } }
        // Mensajes lo guarda y avisa en su hilo: la prueba no acaba antes de ese aviso.
        esperar { shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.any { it.extras.getString("android.text") == "🔒 ¿Estás?" } }

        // En una llamada con cámara y micrófono, también.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
        ServicioVideo.enLlamada(app, true)
        servicio.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        assertTrue(declarado())
        ServicioVideo.finLlamada(app)
        servicio.withIntent(shadowOf(app).nextStartedService).startCommand(0, 3)

        ServicioVideo.pararEspera(app)
        servicio.withIntent(shadowOf(app).nextStartedService).startCommand(0, 4)
        assertTrue(shadowOf(servicio.get()).isStoppedBySelf)
    }

    @Test
    fun avisoPushDespiertaNoventaSegundos() {
        AjustesVideo.ponerEspera(app, false)
        val push = Robolectric.buildService(AvisosPush::class.java).create().get()
        // Sin Firebase configurado, pedir el token no hace nada.
        Push.asegurar(app)
        push.onNewToken("token-de-prueba")
        esperar { app.getSharedPreferences("push", Context.MODE_PRIVATE).getString("token", null) == "token-de-prueba" }

        push.onMessageReceived(RemoteMessage(Bundle()))
        val despertar = shadowOf(app).nextStartedService
        assertEquals("despertar", despertar.action)
        val servicio = Robolectric.buildService(ServicioVideo::class.java, despertar).create().startCommand(0, 1)
        assertEquals("Disponible para videollamadas cifradas",
            shadowOf(servicio.get()).lastForegroundNotification.extras.getString("android.text"))
        ShadowLooper.idleMainLooper(89, TimeUnit.SECONDS)
        assertFalse(shadowOf(servicio.get()).isStoppedBySelf)
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        assertTrue(shadowOf(servicio.get()).isStoppedBySelf)
    }
}
