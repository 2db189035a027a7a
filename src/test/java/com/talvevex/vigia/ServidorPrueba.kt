package com.talvevex.vigia

import java.io.File
import java.net.URI
import java.util.concurrent.TimeUnit

/**
 * Arranca el servidor de pruebas (stubs/servidor) en su propio proceso, una vez por JVM: dentro de la JVM de
 * Robolectric el saludo TLS se corta. Muere con la JVM (gancho de cierre, y el servidor acaba cuando se le
 * cierra la entrada). Escucha en el puerto 443 de una dirección de bucle propia de esta copia del proyecto, que
 * pone en target/hosts (stubs/hosts con esa dirección; la JVM de las pruebas lo lee, -Djdk.net.hosts.file): así
 * las pruebas de otra copia no se disputan el puerto; si aun así está ocupado, espera a que se suelte.
 * [publicar] deja en la carpeta servida el archivo que el servidor dará para una URL.
 */
object ServidorPrueba {

    val carpeta = File("target/servidor").absoluteFile

    /** La dirección de bucle de esta copia del proyecto, donde escucha el servidor. */
    val direccion = File("").absolutePath.hashCode().let { "127.0.${1 + (it ushr 8 and 0xff) % 254}.${1 + (it and 0xff) % 254}" }

    /** La marca va en las propiedades del sistema: Robolectric carga esta clase una vez por sandbox. */
    private const val MARCA = "vigia.servidor.arrancado"

    fun arrancar(): Unit = synchronized(System.getProperties()) {
        if (System.getProperty(MARCA) != null) return
        carpeta.deleteRecursively()
        carpeta.mkdirs()
        File(System.getProperty("jdk.net.hosts.file")).writeText(File("stubs/hosts").readLines().joinToString("\n", postfix = "\n") {
            if (it.startsWith("127.0.0.1 ") && !it.endsWith(" localhost")) direccion + it.removePrefix("127.0.0.1") else it
        })
        val java = File(System.getProperty("java.home"), "bin/java").path
        val ruta = System.getProperty("surefire.test.class.path") ?: System.getProperty("java.class.path")
        val hasta = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(15)
        while (true) {
            val proceso = ProcessBuilder(java, "-cp", ruta, "servidor.ServidorKt", File("stubs/servidor.p12").absolutePath,
                System.getProperty("javax.net.ssl.trustStorePassword"), carpeta.path, direccion)
                .redirectErrorStream(true).start()
            val salida = proceso.inputStream.bufferedReader()
            val visto = ArrayList<String>()
            while (true) {
                val linea = salida.readLine() ?: break
                visto.add(linea)
                if (linea.startsWith("servidor: escuchando")) {
                    Runtime.getRuntime().addShutdownHook(Thread { proceso.destroy() })
                    Thread { salida.forEachLine { println(it) } }.apply { isDaemon = true }.start()
                    System.setProperty(MARCA, proceso.pid().toString())
                    return
                }
            }
            proceso.waitFor()
            if (visto.none { "BindException" in it } || System.currentTimeMillis() > hasta)
                error("El servidor de pruebas no arranca:\n" + visto.joinToString("\n"))
            println("El puerto 443 de $direccion está ocupado por otro proceso; se espera a que lo suelte.")
            Thread.sleep(3000)
        }
    }

    /** Lo que el servidor responderá a GET [url] (el feed, el logo o la lista que lea una prueba). */
    fun publicar(url: String, contenido: ByteArray) {
        val u = URI(url)
        val f = File(carpeta, u.host + u.path + if (u.path.endsWith("/")) "index" else "")
        f.parentFile.mkdirs()
        f.writeBytes(contenido)
    }

    fun publicar(url: String, texto: String) = publicar(url, texto.toByteArray())

    /** Da de alta en las bóvedas (almacen.example, boveda.example) un código de acceso, como haría la cuenta. */
    fun darDeAlta(codigo: String) = File(carpeta, "accesos.txt").appendText("$codigo\n")
}
