/*
 * Drives Vigía's main activity through the Compose test rule the way a user would. Each test opens
 * the screen with `abrir`, which declines the first-launch permission request, then clicks by
 * visible text. The tests check the started intents, the shadows and the stored preferences.
 * WorkManager runs synchronously in every test, and `cerrar` closes the scenario and the
 * protection service that a test may have set.
 */
package com.talvevex.vigia

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.admin.DevicePolicyManager
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.media.AudioManager
import android.net.VpnService
import android.provider.Settings
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowVpnService

/** La pantalla principal de Vigía, pulsada como la pulsaría el usuario (trabajos 1, 2, 3, 5, 8-11). */
@RunWith(AndroidJUnit4::class)
class PantallaTest {
    /**
     * Must come before the Compose rule so that it can wake the UI dispatcher before the first
     * wait for idle.
     */
    @get:Rule(order = 0)
    val despierto = ComposeDespierto()

    /**
     * The empty rule leaves launching to `abrir`. It only waits on and finds nodes in the open
     * activity.
     */
    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()
    /**
     * The application context is shared by the screen, the shadows and the preferences that the
     * tests inspect.
     */
    private val ctx = ApplicationProvider.getApplicationContext<Application>()

    /**
     * Both fields are nullable because only some tests set them. `cerrar` uses safe calls, so
     * tests that never set them still clean up.
     */
    private var abierta: ActivityScenario<MainActivity>? = null
    private var proteccion: ServiceController<ProtectionService>? = null

    @Before
    fun trabajos() {
        // With a synchronous executor, enqueued work runs on the calling thread as soon as its
        // constraints are met, so no waiting on worker threads is needed.
        WorkManagerTestInitHelper.initializeTestWorkManager(ctx, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
    }

    @After
    fun cerrar() {
        // Closing the scenario destroys the activity, so that it does not stay open into the next
        // test.
        abierta?.close()
        proteccion?.destroy()
    }

    /** Abre Vigía desde el lanzador y contesta (sin conceder) a la petición de permisos del primer arranque. */
    private fun abrir(): ActivityScenario<MainActivity> {
        // The scenario is stored before anything can fail, so `cerrar` still closes it when an
        // assertion below throws.
        val s = ActivityScenario.launch(MainActivity::class.java).also { abierta = it }
        compose.waitForIdle()
        // The first launch asks for permissions. Reading the intent also consumes it, so later
        // `nextStartedActivity` calls see the starts the test itself causes.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(ctx).nextStartedActivity.action)
        s.onActivity { a ->
            val pedida = shadowOf(a).nextStartedActivityForResult
            shadowOf(a).receiveResult(pedida.intent, Activity.RESULT_CANCELED, null)
        }
        // Waits for the screen to settle after the cancelled result before the test starts
        // clicking.
        compose.waitForIdle()
        return s
    }

    private fun pulsar(texto: String, cual: Int = 0) {
        // `cual` picks among several nodes with the same text. Scrolling first brings the node on
        // screen before the click.
        compose.onAllNodesWithText(texto)[cual].performScrollTo().performClick()
        compose.waitForIdle()
    }

    /**
     * `onNodeWithText` fails when there are zero or several matches, so this asserts that exactly
     * one node shows the text.
     */
    private fun seVe(texto: String) = compose.onNodeWithText(texto).performScrollTo()

    /**
     * Waits up to 20 s for a node whose text contains `texto`, for results that the app produces
     * asynchronously.
     */
    private fun esperar(texto: String) = compose.waitUntil(20_000) {
        compose.onAllNodesWithText(texto, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun muestraLaProteccionYLaBaseQueSeActualizaAlPulsar() {
        ServidorPrueba.arrancar()
        // The two published feeds hold two domains and one domain, so the merged base should count
        // 3.
        ServidorPrueba.publicar("https://urlhaus.abuse.ch/downloads/hostfile/", "127.0.0.1 uno.example\n127.0.0.1 dos.example\n")
        ServidorPrueba.publicar("https://raw.githubusercontent.com/Phishing-Database/Phishing.Database/" +
            "master/phishing-domains-NEW-today.txt", "tres.example\n")
        val s = abrir()
        seVe("Protección parada")
        seVe("Base de amenazas sin descargar")
        // Android arranca el servicio que pidió la pantalla; al volver a ella se ve activo.
        proteccion = Robolectric.buildService(ProtectionService::class.java, shadowOf(ctx).nextStartedService).create().startCommand(0, 1)
        // Taking the activity from RESUMED to STARTED and back makes it resume again, so the
        // screen reads the service state anew.
        s.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        seVe("Protección activa")
        seVe("Servicio de protección en marcha")

        pulsar("Actualizar base ahora")
        // Clicking enqueued unique work under this name. `single()` fails if the click enqueued
        // none or several.
        val trabajo = WorkManager.getInstance(ctx).getWorkInfosForUniqueWork(BackgroundWork.FEEDS_NOW).get().single()
        // Marking every constraint met lets the synchronous executor run the download right away.
        WorkManagerTestInitHelper.getTestDriver(ctx)!!.setAllConstraintsMet(trabajo.id)
        esperar("Base de amenazas: 3 dominios")
        assertEquals(setOf("uno.example", "dos.example", "tres.example"), ThreatFeeds.load(ctx))
    }

    @Test
    fun elHistorialSaleDelMasNuevoAlMasViejoYSeBorra() {
        Detections.add(ctx, "sms", "+34600111222", "Dominio marcado como malicioso: http://malo.example")
        // The short sleep gives the second detection a later timestamp than the first, so their
        // order on screen is fixed.
        Thread.sleep(5)
        Detections.add(ctx, "llamada", "Número oculto", "Numero oculto")
        abrir()
        // A smaller y means higher on screen, so the newer call entry must sit above the older SMS
        // entry.
        val primero = compose.onNodeWithText("Llamada · Número oculto").fetchSemanticsNode().positionInRoot.y
        val segundo = compose.onNodeWithText("SMS · +34600111222").fetchSemanticsNode().positionInRoot.y
        assertTrue(primero < segundo)
        pulsar("Borrar historial")
        seVe("Sin amenazas detectadas")
        assertTrue(Detections.all(ctx).isEmpty())
    }

    @Test
    fun analizarRevisarYFiarseDeUnaApp() {
        // Installs an app that asks for READ_SMS, so the scan should list it for review.
        instalarApp(ctx, "com.ejemplo.linterna", "Linterna", null, Manifest.permission.READ_SMS)
        abrir()
        pulsar("Analizar ahora")
        esperar("Linterna")
        seVe("1 app(s) a revisar")
        pulsar("Revisar")
        // "Revisar" opens the system details page for that package.
        val ajustes = shadowOf(ctx).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, ajustes.action)
        assertEquals("package:com.ejemplo.linterna", ajustes.dataString)
        // Trusting the app hides its row at once. The next scan then finds nothing, and the
        // package is left in the ignored set.
        pulsar("Es de fiar")
        assertTrue(compose.onAllNodesWithText("Linterna").fetchSemanticsNodes().isEmpty())
        pulsar("Analizar ahora")
        esperar("Ninguna app a revisar")
        assertEquals(setOf("com.ejemplo.linterna"), Prefs.ignoredApps(ctx))
    }

    @Test
    fun antirroboDesdeLaPantalla() {
        // With fine location granted and a last GPS fix set, "Localizar" can build its link from
        // those coordinates.
        shadowOf(ctx).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(ctx.getSystemService(LocationManager::class.java)).setLastKnownLocation(LocationManager.GPS_PROVIDER,
            Location(LocationManager.GPS_PROVIDER).apply { latitude = 41.38; longitude = 2.17 })
        abrir()
        // "123" is one character short, so saving is refused and no PIN is stored.
        compose.onNodeWithText("PIN para comandos SMS (mín. 4 caracteres)").performScrollTo().performTextInput("123")
        pulsar("Guardar PIN")
        seVe("El PIN necesita al menos 4 caracteres, sin espacios")
        assertNull(Prefs.pin(ctx))
        // The typed "4" is appended to the field's "123", which gives "1234".
        compose.onNodeWithText("PIN para comandos SMS (mín. 4 caracteres)").performTextInput("4")
        pulsar("Guardar PIN")
        seVe("PIN guardado")
        assertEquals("1234", Prefs.pin(ctx))

        pulsar("Alarma")
        val audio = ctx.getSystemService(AudioManager::class.java)!!
        // The alarm sets the alarm stream to its maximum volume.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_ALARM), audio.getStreamVolume(AudioManager.STREAM_ALARM))
        pulsar("Parar")
        pulsar("Localizar")
        seVe("https://maps.google.com/?q=41.38,2.17")

        // El segundo «Activar» es el del administrador del dispositivo (el primero, el de la licencia).
        pulsar("Activar", 1)
        // The intent carries the component that `AntiTheft.admin` returns.
        val admin = shadowOf(ctx).nextStartedActivity
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, admin.action)
        assertEquals(AntiTheft.admin(ctx), admin.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, android.content.ComponentName::class.java))
    }

    @Test
    fun unCodigoDeLicenciaSeRechazaConSuMotivo() {
        abrir()
        // A truncated code in the right prefix form is rejected with the signature message, not
        // the format one.
        compose.onNodeWithText("Código (MNK1.…)").performScrollTo()
            .performTextInput("MNK1.eyJlZCI6InZpZ2lhX3BybyIsInBsIjoibGlmZSJ9.AAAA")
        pulsar("Activar")
        seVe("La licencia no está firmada por Acme Labs")
        // A code rejected on the screen is not stored.
        assertNull(Licensing.stored(ctx))
        pulsar("Comprar / ver planes")
        // "Comprar / ver planes" opens the plans page in a browser.
        val web = shadowOf(ctx).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, web.action)
        assertEquals("https://app.example", web.dataString)
    }

    @Test
    fun losAccesosAAjustesAbrenSuPantalla() {
        abrir()
        pulsar("Permitir ubicación")
        val permiso = shadowOf(ctx).nextStartedActivity
        // The location button asks for fine and coarse location together, in that order.
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
            permiso.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")!!.toList())
        val esperadas = listOf(
            "Permitir inicio automático" to Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            "Permitir en segundo plano" to Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
            "Ajustes de la app" to Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            "Ajustes de VPN" to Settings.ACTION_VPN_SETTINGS,
        )
        // Each button must start its settings action. The `boton` message names the failing
        // button.
        for ((boton, accion) in esperadas) {
            pulsar(boton)
            val i = shadowOf(ctx).nextStartedActivity
            assertEquals(boton, accion, i.action)
            // The VPN settings page is not tied to a package, so only the other pages carry
            // `package:` data.
            if (accion != Settings.ACTION_VPN_SETTINGS) assertEquals(boton, "package:${ctx.packageName}", i.dataString)
        }
    }

    @Test
    fun mostrarElEscudoPidePermisoYArrancaLaProteccionWeb() {
        val s = abrir()
        // Clears the services started during the launch, so that the next started service is the
        // one this click causes.
        shadowOf(ctx).clearStartedServices()
        val pedir = Intent("com.android.vpndialogs.ConfirmDialog")
        // A non-null prepare result means VPN consent is still needed, so the screen must start
        // this dialog.
        ShadowVpnService.setPrepareResult(pedir)
        pulsar("Mostrar el escudo")
        s.onActivity { a ->
            val pedida = shadowOf(a).nextStartedActivityForResult
            assertEquals(pedir, pedida.intent)
            // Answering RESULT_OK stands for the user granting VPN consent, after which the screen
            // starts the web shield service.
            shadowOf(a).receiveResult(pedida.intent, Activity.RESULT_OK, null)
        }
        assertEquals(WebShieldVpnService::class.java.name, shadowOf(ctx).nextStartedService.component!!.className)
    }
}
