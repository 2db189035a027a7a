/*
 * Robolectric tests for the periodic workers. The app-scan test checks that apps from untrusted
 * install sources are alerted only once. The threat-database tests check that fresh feeds are
 * merged with stored entries by age, and that the worker retries when no list downloads.
 * instalarApp registers fake packages with the shadow package manager. Each worker runs directly
 * through TestListenableWorkerBuilder and doWork inside runBlocking, and the feed tests use the
 * local HTTPS test server.
 */
package com.talvevex.vigia

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Instala en el gestor de paquetes de Robolectric una app de [instalador] que pide [permisos]. */
internal fun instalarApp(ctx: Context, pkg: String, etiqueta: String, instalador: String?, vararg permisos: String) {
    val pm = shadowOf(ctx.packageManager)
    pm.installPackage(PackageInfo().apply {
        packageName = pkg
        applicationInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = etiqueta }
        requestedPermissions = arrayOf(*permisos)
    })
    // The installing and initiating package are set to the same value. null leaves the app with no
    // known installer.
    pm.setInstallSourceInfo(pkg, instalador, instalador)
}

/** Los trabajos periódicos: análisis de apps (trabajo 2) y base de amenazas (trabajo 3). */
@RunWith(AndroidJUnit4::class)
class TrabajosTest {
    private val ctx = ApplicationProvider.getApplicationContext<Application>()
    private val gestor = ctx.getSystemService(NotificationManager::class.java)!!
    private val avisos = shadowOf(gestor)

    @Test
    fun elAnalisisPeriodicoAvisaUnaVezDeLasAppsDeOrigenNoFiable() {
        // Unknown installer and four SMS and contacts permissions: expected at level 2, with both
        // reasons.
        instalarApp(ctx, "com.ejemplo.linterna", "Linterna", null, Manifest.permission.READ_SMS,
            Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_CONTACTS)
        // Another store and no permissions: level 1. The Play Store app below, asking only for
        // location, must not appear at all.
        instalarApp(ctx, "com.ejemplo.notas", "Notas", "com.otra.tienda")
        instalarApp(ctx, "com.ejemplo.mapas", "Mapas", "com.android.vending", Manifest.permission.ACCESS_FINE_LOCATION)
        val riesgos = AppScanner.scan(ctx)
        // The scan result must match this exact list, in this order.
        assertEquals(listOf("com.ejemplo.linterna" to 2, "com.ejemplo.notas" to 1), riesgos.map { it.pkg to it.level })
        assertEquals(listOf("Origen de instalacion desconocido", "Pide permisos sensibles: 4"), riesgos[0].reasons)

        val trabajo = TestListenableWorkerBuilder<AppScanWorker>(ctx).build()
        assertEquals(ListenableWorker.Result.success(), runBlocking { trabajo.doWork() })
        // The scan posts under notification id 4000, and the title counts the two risky apps.
        val aviso = avisos.getNotification(4000)
        assertEquals("Vigía: 2 app(s) de origen no fiable", aviso.extras.getString("android.title"))
        assertEquals("app", Detections.all(ctx).single().kind)
        // El trabajo asegura también la protección.
        assertEquals(ProtectionService::class.java.name, shadowOf(ctx).nextStartedService.component!!.className)

        gestor.cancelAll()
        // Second run after clearing the notifications. No new alert and still one history item
        // show that apps already reported are not reported again.
        runBlocking { TestListenableWorkerBuilder<AppScanWorker>(ctx).build().doWork() }
        assertNull(avisos.getNotification(4000))
        assertEquals(1, Detections.all(ctx).size)
    }

    @Test
    fun laBaseSeDescargaEnvejeceYRecarga() {
        ServidorPrueba.arrancar()
        ServidorPrueba.publicar("https://urlhaus.abuse.ch/downloads/hostfile/", "127.0.0.1\tnuevo-malware.example\n")
        ServidorPrueba.publicar("https://raw.githubusercontent.com/Phishing-Database/Phishing.Database/" +
            "master/phishing-domains-NEW-today.txt", "pesca.example\n")
        val ahora = System.currentTimeMillis()
        // Lines in amenazas.tsv are a domain, a tab and a timestamp in milliseconds: one entry a
        // day old, one 31 days old.
        File(ctx.filesDir, "amenazas.tsv").writeText(
            "reciente.example\t${ahora - 86_400_000L}\nviejo.example\t${ahora - 31 * 86_400_000L}\n")

        val trabajo = TestListenableWorkerBuilder<ThreatUpdateWorker>(ctx).build()
        assertEquals(ListenableWorker.Result.success(), runBlocking { trabajo.doWork() })
        // The 31-day-old entry drops out, the one-day-old entry stays, and both feed domains are
        // added.
        assertEquals(setOf("nuevo-malware.example", "pesca.example", "reciente.example"), ThreatFeeds.load(ctx))
        assertEquals(3, ThreatFeeds.count(ctx))
        assertTrue(ThreatFeeds.lastUpdate(ctx) >= ahora)
        assertTrue(Reputation.isListedDomain("www.pesca.example"))
    }

    @Test
    fun sinNingunaListaSeReintentaTresVeces() {
        ServidorPrueba.arrancar()
        // Deleting the served folders of both feed hosts makes every download fail.
        for (host in listOf("urlhaus.abuse.ch", "raw.githubusercontent.com")) File(ServidorPrueba.carpeta, host).deleteRecursively()
        // On attempt 2 the worker asks for a retry. On attempt 3 it returns success instead of
        // retrying again.
        val trabajo = TestListenableWorkerBuilder<ThreatUpdateWorker>(ctx).setRunAttemptCount(2).build()
        assertEquals(ListenableWorker.Result.retry(), runBlocking { trabajo.doWork() })
        val ultimo = TestListenableWorkerBuilder<ThreatUpdateWorker>(ctx).setRunAttemptCount(3).build()
        assertEquals(ListenableWorker.Result.success(), runBlocking { ultimo.doWork() })
        // With nothing downloaded, the last-update time stays 0.
        assertEquals(0L, ThreatFeeds.lastUpdate(ctx))
    }
}
