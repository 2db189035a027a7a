package com.talvevex.vigia.correo

import com.icegreen.greenmail.Managers
import com.icegreen.greenmail.smtp.SmtpManager
import com.icegreen.greenmail.user.UserManager
import com.icegreen.greenmail.util.GreenMail
import com.icegreen.greenmail.util.ServerSetup
import com.talvevex.vigia.ServidorPrueba
import jakarta.mail.Session
import jakarta.mail.internet.MimeMessage
import java.io.BufferedReader
import java.io.File
import java.io.Writer
import java.net.HttpURLConnection
import java.net.URL
import java.util.Base64
import java.util.Properties
import kotlin.system.exitProcess

/**
 * El servidor de correo de las pruebas y de Arranque: GreenMail (IMAPS 993 y SMTPS 465, con el certificado del
 * servidor de pruebas) en su propio proceso, en la dirección de bucle de esta copia del proyecto, adonde
 * stubs/hosts lleva mail.correo-uno.example, imap.gmail.com y los demás. Una vez por JVM; el proceso acaba con
 * ella. [usuario] crea un buzón (con Sent, Junk y Trash) y [entregar] deja un correo en su bandeja de entrada.
 */
object CorreoPrueba {

    const val HOST = "mail.correo-uno.example"

    /** El proceso va en las propiedades del sistema: Robolectric carga esta clase una vez por sandbox. */
    private const val MARCA = "vigia.correo.proceso"

    private fun pedir(orden: String): Unit = synchronized(System.getProperties()) {
        val p = System.getProperties()[MARCA] as? Process ?: arrancar()
        val w: Writer = p.outputStream.writer()
        w.write(orden + "\n"); w.flush()
        val r = System.getProperties()["$MARCA.salida"] as BufferedReader
        val respuesta = r.readLine()
        check(respuesta == "ok") { "GreenMail: $respuesta" }
    }

    private fun arrancar(): Process {
        ServidorPrueba.arrancar()
        val java = File(System.getProperty("java.home"), "bin/java").path
        val ruta = System.getProperty("surefire.test.class.path") ?: System.getProperty("java.class.path")
        val p = ProcessBuilder(java, "-cp", ruta,
            "-Djdk.net.hosts.file=" + System.getProperty("jdk.net.hosts.file"),
            "-Djavax.net.ssl.trustStore=" + System.getProperty("javax.net.ssl.trustStore"),
            "-Djavax.net.ssl.trustStorePassword=" + System.getProperty("javax.net.ssl.trustStorePassword"),
            "com.talvevex.vigia.correo.CorreoPruebaKt", File("stubs/servidor.p12").absolutePath,
            System.getProperty("javax.net.ssl.trustStorePassword"), ServidorPrueba.direccion)
            .redirectError(ProcessBuilder.Redirect.INHERIT).start()
        val r = p.inputStream.bufferedReader()
        val linea = r.readLine()
        check(linea == "ok") { "GreenMail no arranca: $linea" }
        Runtime.getRuntime().addShutdownHook(Thread { p.destroy() })
        System.getProperties()[MARCA] = p
        System.getProperties()["$MARCA.salida"] = r
        return p
    }

    fun usuario(correo: String, clave: String) = pedir("usuario $correo $clave")

    fun entregar(correo: String, crudo: String) =
        pedir("entregar $correo " + Base64.getEncoder().encodeToString(crudo.replace("\r\n", "\n").replace("\n", "\r\n").toByteArray()))

    /** Un correo en bruto (RFC 822): HTML si [html], con [cabeceras] extra (Authentication-Results…). */
    fun crudo(de: String, para: String, asunto: String, cuerpo: String, html: Boolean = false, cabeceras: String = "") =
        "From: ${javax.mail.internet.InternetAddress(de).let { javax.mail.internet.InternetAddress(it.address, it.personal, "UTF-8") }}\nTo: $para\nSubject: ${javax.mail.internet.MimeUtility.encodeText(asunto, "UTF-8", "B")}\nDate: ${java.text.SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", java.util.Locale.US).format(java.util.Date())}\n" +
            "MIME-Version: 1.0\n${cabeceras}Content-Type: text/${if (html) "html" else "plain"}; charset=UTF-8\n\n$cuerpo\n"

    /** Los tres correos de ejemplo: uno normal, un phishing que imita a PayPal y un cambio de IBAN. */
    fun ejemplos(para: String) = listOf(
        crudo("Luis Gómez <luis@amigos.example>", para, "Comida del jueves", "Hola, ¿quedamos el jueves a las dos? Un abrazo."),
        crudo("PayPal <servicio@paypa1-seguridad.com>", para, "Tu cuenta ha sido limitada",
            "<p>Hemos limitado tu cuenta. Confirma tus datos hoy:</p><a href=\"https://paypa1-seguridad.com/login\">www.paypal.com</a>", html = true),
        crudo("Administración <pagos@proveedor-tres.example>", para, "Cambio de cuenta bancaria",
            "Os informamos de nuestra nueva cuenta para las facturas: ES91 2100 0418 4502 0005 1332. Pago urgente, antes de las 14:00."),
    )

    /** Para Arranque: la cuenta de Ana en el servidor, con los correos de ejemplo, como si la hubiera añadido ella. */
    fun preparar(ctx: android.content.Context) {
        usuario("ana@correo-uno.example", "clave")
        ejemplos("ana@correo-uno.example").forEach { entregar("ana@correo-uno.example", it) }
        Cuentas.iniciar(ctx)
        if (Cuentas.todas(ctx).isEmpty()) Cuentas.guardar(ctx, cuenta("ana@correo-uno.example"))
        // Como si el vigilante ya hubiera pasado: la bandeja abre con lo analizado.
        Motor.refrescar(ctx, Cuentas.todas(ctx).first(), Carpeta.ENTRADA)
    }

    /** Una cuenta de la app en este servidor (la que el usuario teclearía). */
    fun cuenta(correo: String, clave: String = "clave") = Cuenta(
        nombre = correo.substringBefore('@'), correo = correo, imap = Servidor(HOST, 993, "ssl"),
        smtp = Servidor(HOST, 465, "ssl"), usuario = correo, contrasena = clave,
    )
}

/** Usuarios que también entran con un token OAuth vivo del servidor de pruebas (XOAUTH2), como en Gmail y Outlook. */
private class UsuariosOAuth(m: Managers) : UserManager(m.imapHostManager) {
    override fun test(usuario: String, clave: String): Boolean = super.test(usuario, clave) || try {
        val c = URL("https://openidconnect.googleapis.com/v1/userinfo").openConnection() as HttpURLConnection
        c.setRequestProperty("Authorization", "Bearer $clave")
        c.responseCode == 200 && c.inputStream.reader().readText().contains("\"$usuario\"", ignoreCase = true)
    } catch (_: Exception) { false }
}

private class ManagersOAuth : Managers() {
    private val usuarios = UsuariosOAuth(this)
    private val smtp = SmtpManager(imapHostManager, usuarios)
    override fun getUserManager(): UserManager = usuarios
    override fun getSmtpManager(): SmtpManager = smtp
}

private class GreenMailOAuth(setup: Array<ServerSetup>) : GreenMail(setup) {
    override fun createServices(config: Array<ServerSetup>, m: Managers) =
        super.createServices(config, ManagersOAuth().also { managers = it })
}

/** El proceso de GreenMail: lee órdenes por la entrada («usuario correo clave», «entregar correo base64») y contesta «ok». */
fun main(args: Array<String>) {
    System.setProperty("greenmail.tls.keystore.file", args[0])
    System.setProperty("greenmail.tls.keystore.password", args[1])
    System.setProperty("greenmail.tls.key.password", args[1])
    val setups = arrayOf(ServerSetup(993, args[2], "imaps"), ServerSetup(465, args[2], "smtps"))
    setups.forEach { it.serverStartupTimeout = 60_000L }
    val gm = GreenMailOAuth(setups)
    try { gm.start() } catch (e: Exception) { println("error $e"); exitProcess(1) }
    println("ok")
    val entrada = System.`in`.bufferedReader()
    while (true) {
        val o = (entrada.readLine() ?: break).split(' ')
        val r = try {
            when (o[0]) {
                "usuario" -> {
                    val u = gm.userManager.getUserByEmail(o[1])?.apply { password = o[2] } ?: gm.setUser(o[1], o[1], o[2])
                    for (c in listOf("Sent", "Junk", "Trash")) runCatching { gm.managers.imapHostManager.createMailbox(u, c) }
                }
                "entregar" -> gm.userManager.getUserByEmail(o[1]).deliver(
                    MimeMessage(Session.getInstance(Properties()), Base64.getDecoder().decode(o[2]).inputStream()))
                else -> error("orden desconocida")
            }
            "ok"
        } catch (e: Exception) { "error $e" }
        println(r)
    }
    gm.stop()
    exitProcess(0)
}
