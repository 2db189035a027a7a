/*
 * Runs analizarMensaje on sample texts and checks the verdict, the estado of each link and the
 * reasons it gives. It also checks the helpers for public webmail domains, same-brand domains,
 * unwrapping of link-protection redirects and host extraction. Everything runs locally, with no
 * server.
 */
package com.talvevex.vigia.comun.estafas

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class MensajesTest {

    @Test
    fun smsQueSeHacePasarPorElBancoEsEstafa() {
        // The link swaps a letter for a digit to imitate the bank's name. The reasons must name
        // that look-alike and the blocked-account pressure, and together they lead to ESTAFA.
        val r = analizarMensaje(
            "Banco Santander: su cuenta ha sido bloqueada por un acceso inusual. " +
                "Verifique sus datos en https://www.5antander.es/acceso"
        )
        assertEquals(Veredicto.ESTAFA, r.veredicto)
        assertEquals("sospechoso", r.enlaces.single().estado)
        assertTrue(r.motivos.any { "5antander.es se parece mucho a santander" in it.texto })
        assertTrue(r.motivos.any { "bloqueado" in it.texto })
    }

    @Test
    fun unMensajeNormalNoTieneSenales() {
        // A short everyday text gives SIN_SENALES, with no reasons and no links.
        val r = analizarMensaje("llego a las 8")
        assertEquals(Veredicto.SIN_SENALES, r.veredicto)
        assertTrue(r.motivos.isEmpty() && r.enlaces.isEmpty())
        // Las entradas de marca en blanco no casan con ningún texto.
        assertTrue(marcasMencionadas("llego a las 8", "llego a las 8").isEmpty())
    }

    @Test
    fun elEnlaceOficialDeUnaMarcaNoSeMarca() {
        val r = analizarMensaje("Tu envío de Correos va en camino: https://www.correos.es/es/es/herramientas/localizador")
        assertEquals(Veredicto.SIN_SENALES, r.veredicto)
        assertEquals("oficial", r.enlaces.single().estado)
        assertEquals("correos.es", r.enlaces.single().dominio)
    }

    @Test
    fun enlacesDudososEnElTexto() {
        // Una IP, un acortador sin esquema y letras cirílicas que imitan a PayPal; el correo no es un enlace.
        val r = analizarMensaje("Mira http://192.168.10.5/banco y bit.ly/3xYz o https://pаypal.com/login, dudas a ana@ejemplo.es")
        // Links come out in text order as bare hosts: a numeric IP, a shortener with no scheme,
        // and a host with a Cyrillic letter. The e-mail address after the comma yields no entry.
        assertEquals(listOf("192.168.10.5", "bit.ly", "pаypal.com"), r.enlaces.map { it.dominio })
        assertTrue(r.enlaces.all { it.estado == "sospechoso" })
        assertTrue(r.motivos.any { "dirección numérica" in it.texto })
        assertTrue(r.motivos.any { "acortador" in it.texto })
        assertEquals(Veredicto.ESTAFA, r.veredicto)
    }

    @Test
    fun correoPublicoYEnlacesEnvueltos() {
        assertTrue(esWebmailPublico("gmail.com") && esWebmailPublico("outlook.es"))
        // A bank domain is not public webmail, and two domains that share the brand word count as
        // the same brand.
        assertTrue(!esWebmailPublico("bancsabadell.com") && mismaMarca("bancsabadell.com", "sabadell.com"))
        // The first wrapper carries the target percent-encoded in its url parameter, and the
        // second carries it in u with its own escaping. Both must unwrap to the same address.
        assertEquals(
            "https://malo.example/x",
            desenvolverURL("https://eur01.safelinks.protection.outlook.com/?url=https%3A%2F%2Fmalo.example%2Fx&data=1")
        )
        assertEquals(
            "https://malo.example/x",
            desenvolverURL("https://urldefense.proofpoint.com/v2/url?u=https-3A__malo.example_x&d=DwMF")
        )
        assertEquals("banco.example", hostDe("https://user@www.banco.example:8443/a?b#c"))
    }
}
