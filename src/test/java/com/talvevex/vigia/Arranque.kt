/*
 * Launches the main activity of each requested suite app under Robolectric and reports what it
 * shows. The test method reads the `app` property, checks it against the app table, resolves each
 * activity class by name through reflection, and hands it to the private overload. The overload
 * seeds data for that app, launches the activity and waits for Compose to go idle. It then lists
 * every semantics text and draws the window into a PNG. The shared fixtures are started once,
 * before the first app launches.
 */
package com.talvevex.vigia

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.provider.BlockedNumberContract
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.talvevex.vigia.comun.AppVigia
import com.talvevex.vigia.telefono.TelefonoPrueba
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.annotation.GraphicsMode
import proveedores.NumerosBloqueados
import java.io.File

/**
 * Arranca una app de la suite como lo haría el lanzador: `mvn -q test -Dtest=Arranque -Dapp=calendario`
 * (apps: vigia telefono mensajes correo calendario; sin -Dapp, todas). Hace la parte del anfitrión y nada
 * más: el servidor de pruebas, la Application real del manifiesto, la MainActivity de la app con su intent de lanzador, espera a
 * la interfaz, imprime los textos de la pantalla y guarda target/pantallas/<app>.png.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Arranque {
    /**
     * Order 0 puts this rule outside the Compose rule, so the dispatcher callback is posted again
     * before the Compose rule first waits for idle.
     */
    @get:Rule(order = 0)
    val despierto = ComposeDespierto()

    /**
     * The empty rule launches nothing itself: it only waits on and queries whatever activity the
     * scenario below has open.
     */
    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    /**
     * The keys are the only accepted values of -Dapp, and `mapOf` keeps insertion order, so with
     * no app requested they launch in this order.
     */
    private val apps = mapOf(
        "vigia" to AppVigia.MOVIL, "telefono" to AppVigia.TELEFONO, "mensajes" to AppVigia.MENSAJES,
        "correo" to AppVigia.CORREO, "calendario" to AppVigia.CALENDARIO,
    )

    @Test
    fun arrancar() {
        // The fixtures are set up once for the whole run, not once per app.
        ServidorPrueba.arrancar()
        // Registers the blocked-numbers provider under the platform authority, so that
        // `BlockedNumberContract` queries in the apps reach it under Robolectric.
        Robolectric.setupContentProvider(NumerosBloqueados::class.java, BlockedNumberContract.AUTHORITY)
        TelefonoPrueba.arranque()
        // A blank property counts as absent, so `-Dapp=` runs every app.
        val pedida = System.getProperty("app")?.takeIf { it.isNotBlank() }
        // An unknown name fails before any app launches, and the message lists the valid keys.
        if (pedida != null && pedida !in apps) fail("App desconocida: $pedida (${apps.keys.joinToString(" ")})")
        for ((nombre, app) in apps) {
            if (pedida != null && nombre != pedida) continue
            // The activity is named by a string, so an app whose activity class cannot be found
            // does not stop this file from compiling.
            val clase = try {
                Class.forName(app.actividad)
            } catch (e: ClassNotFoundException) {
                // An app requested by name must exist; when running all apps, a missing one is
                // only reported and skipped.
                if (pedida != null) fail("${app.actividad} aún no está en la compilación")
                println("== $nombre: ${app.actividad} aún no está en la compilación")
                continue
            }
            // `asSubclass` throws a ClassCastException if the named class is not an Activity.
            arrancar(nombre, clase.asSubclass(Activity::class.java))
        }
    }

    private fun arrancar(nombre: String, clase: Class<out Activity>) {
        val ctx = ApplicationProvider.getApplicationContext<android.content.Context>()
        // The data is seeded before launch, so the first screen already shows it.
        if (nombre == "mensajes") com.talvevex.vigia.mensajes.SmsPrueba.sembrar(ctx)
        if (nombre == "correo") com.talvevex.vigia.correo.CorreoPrueba.preparar(ctx)   // GreenMail con unos correos
        // ACTION_MAIN with CATEGORY_LAUNCHER and an explicit class mirrors a launcher tap.
        // NEW_TASK is needed because the start comes from the application context, not from an
        // activity.
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClassName(ctx, clase.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        ActivityScenario.launch<Activity>(intent).use { escenario ->
            compose.waitForIdle()
            // Prints the runtime class of the application context, which shows which Application
            // class the manifest set up.
            println("== $nombre (${ctx.javaClass.simpleName}):")
            val textos = try {
                // The matcher accepts every node, and the unmerged tree keeps child texts
                // separate. Each node yields its Text entries, its EditableText, and its content
                // descriptions in brackets. An IllegalStateException, raised when there is no
                // Compose hierarchy, becomes a single explanatory line.
                compose.onAllNodes(SemanticsMatcher("todo") { true }, useUnmergedTree = true).fetchSemanticsNodes()
                    .flatMap { n ->
                        (n.config.getOrNull(SemanticsProperties.Text).orEmpty() +
                            listOfNotNull(n.config.getOrNull(SemanticsProperties.EditableText))).map { it.text } +
                            n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().map { "[$it]" }
                    }
            } catch (e: IllegalStateException) {
                listOf("(sin interfaz Compose: ${e.message})")
            }
            // Blank texts are dropped from the printout.
            textos.filter { it.isNotBlank() }.forEach { println("  $it") }
            escenario.onActivity { act ->
                val raiz = act.window.decorView.rootView
                // `coerceAtLeast(1)` keeps `createBitmap` from throwing when the root view has not
                // been laid out and measures 0 by 0.
                val imagen = Bitmap.createBitmap(raiz.width.coerceAtLeast(1), raiz.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
                raiz.draw(Canvas(imagen))
                val png = File("target/pantallas/$nombre.png")
                // The path is relative to the working directory. `mkdirs` does nothing if the
                // folder already exists.
                png.parentFile!!.mkdirs()
                // PNG is lossless, so the quality of 100 has no effect.
                png.outputStream().use { imagen.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("  -> ${png.path}")
            }
        }
    }
}
