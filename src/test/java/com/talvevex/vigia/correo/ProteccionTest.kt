/*
 * Checks Proteccion's mail analysis as plain function calls, with no server: reading
 * authentication results, rating attachments, finding and masking IBANs, catching an account
 * change or a contact's name on a foreign address, lookalike domains and misleading links, and the
 * overall verdict from analizar. HtmlTest checks that Html turns markup into visible text and
 * (target, visible text) link pairs. Only the IBAN test keeps state, in a Memoria store shared by
 * its two pagos calls, so the order of those calls matters.
 */
package com.talvevex.vigia.correo

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Las reglas del análisis de Proteccion, sin servidor. */
class ProteccionTest {

    /**
     * In-memory AlmacenIbans keyed by domain, so the pagos checks can run without real storage.
     */
    private class Memoria : AlmacenIbans {
        val m = HashMap<String, List<String>>()
        /**
         * A domain never learned gives an empty list, not null.
         */
        override fun de(dominio: String) = m[dominio].orEmpty()
        /**
         * Any of the new IBANs already stored are removed first and then appended, so none is
         * repeated and the newest go last: stored [A, B] plus [A] gives [B, A].
         */
        override fun aprender(dominio: String, ibans: List<String>) { m[dominio] = (de(dominio) - ibans.toSet()) + ibans }
    }

    @Test
    fun autenticacionLeeSpfDkimDmarcYSusDominios() {
        // The SPF domain is the part of smtp.mailfrom after the @, and the DKIM domain comes from
        // header.d.
        val a = Proteccion.autenticacion("mx.example; spf=pass smtp.mailfrom=avisos@banco.example; dkim=pass header.d=banco.example; dmarc=pass")
        assertEquals(Proteccion.Autenticacion("pass", "pass", "pass", "banco.example", "banco.example"), a)
        // The results can span several lines, and dmarc is found on the second one.
        assertEquals("fail", Proteccion.autenticacion("mx; spf=softfail\nmx2; dmarc=fail").dmarc)
    }

    @Test
    fun adjuntosPorExtensionDoblePuntoYTipoReal() {
        fun nivel(nombre: String, tipo: String = "application/octet-stream", contacto: Boolean = false) =
            Proteccion.adjunto(AdjuntoInfo(0, nombre, 10, tipo), contacto)
        assertEquals(0, nivel("informe.pdf").nivel)
        assertTrue(nivel("factura.pdf.exe").texto.startsWith("Parece un .pdf"))
        assertEquals(2, nivel("juego.apk").nivel)
        // The same .apk that rates 2 drops to 1 when the sender is a contact.
        assertEquals(1, nivel("juego.apk", contacto = true).nivel)
        assertEquals(1, nivel("hoja.xlsm").nivel)
        // A file with no extension is still rated by its declared content type.
        assertEquals(2, nivel("foto", "application/x-msdownload").nivel)
        // The U+202E right-to-left override makes the name display as ending in .pdf, so it is
        // rated as dangerous.
        assertEquals(2, nivel("cv\u202Eexe.pdf").nivel)
    }

    @Test
    fun ibanValidadoTapadoYCambioDeCuentaDeUnRemitenteConocido() {
        // Spaces inside the IBAN are removed from the result.
        assertEquals(listOf("ES9121000418450200051332"), Proteccion.buscarIbans("Pagad a ES91 2100 0418 4502 0005 1332 hoy"))
        // Changing the last digit breaks the check digits, so nothing is found.
        assertTrue(Proteccion.buscarIbans("ES91 2100 0418 4502 0005 1333").isEmpty())
        // Only the country code, the check digits and the last four characters are left visible.
        assertEquals("ES91 •••• 1332", Proteccion.tapaIban("ES9121000418450200051332"))
        val memoria = Memoria()
        // The first IBAN from this sender is learned and is not flagged.
        val limpio = Proteccion.pagos("Proveedor", "facturas@proveedor.example", "Factura: ES9121000418450200051332", emptyList(), memoria)
        assertEquals(0, limpio.nivel)
        // A different account from the same sender rates 2, because Memoria still holds the first
        // IBAN.
        val otro = Proteccion.pagos("Proveedor", "facturas@proveedor.example", "Factura: GB82WEST12345698765432", emptyList(), memoria)
        assertEquals(2, otro.nivel)
        // The reason quotes the masked IBAN that was learned earlier.
        assertTrue(otro.motivos.single().texto, "siempre te ha dado ES91 •••• 1332" in otro.motivos.single().texto)
    }

    @Test
    fun fraudeDelCeoConElNombreDeUnContacto() {
        val contactos = listOf("Marta Ruiz Soto" to "marta@empresa.example")
        // The display name matches a contact, but the address and the urgent request for money do
        // not, so it rates 2; null means no IBAN store.
        val p = Proteccion.pagos("Marta Ruiz Soto", "marta.ruiz.ceo@gmail.com", "Necesito una transferencia hoy, no me llames", contactos, null)
        assertEquals(2, p.nivel)
        // The same name with the contact's own address rates 0.
        assertEquals(0, Proteccion.pagos("Marta Ruiz Soto", "marta@empresa.example", "Hola", contactos, null).nivel)
    }

    @Test
    fun dominiosParecidosYEnlacesEnganosos() {
        // A single character is swapped, 1 for l.
        assertTrue(Proteccion.parecidoA("paypa1.com", "paypal.com")!!.contains("casi igual"))
        // The letters rn stand in for m.
        assertTrue(Proteccion.parecidoA("rnicrosoft.com", "microsoft.com") != null)
        // An identical domain is not flagged.
        assertNull(Proteccion.parecidoA("paypal.com", "paypal.com"))
        // The visible text names a host that differs from the host the href points to.
        assertEquals("El enlace dice «www.banco.es», pero en realidad lleva a ladrones.example.",
            Proteccion.enganoso("https://ladrones.example/x", "Entra en www.banco.es"))
        // When the visible host and the real host match, there is no warning.
        assertNull(Proteccion.enganoso("https://www.banco.es/x", "www.banco.es"))
    }

    @Test
    fun unCorreoConNombreQueEsOtraDireccionEsRemitenteFalso() {
        // The display name is itself an address that differs from the real sender.
        val i = Proteccion.analizar(Entrada("soporte@banco.es", "x@timo.example", "Aviso", "Hola"), emptyList(), null, null)
        assertEquals(PELIGROSO, i.nivel)
        assertEquals("Remitente falso", i.titulo)
        // An ordinary name on an unknown address stays SEGURO.
        assertEquals(SEGURO, Proteccion.analizar(Entrada("Luis", "luis@correo-dos.example", "Comida", "¿El jueves?"), emptyList(), null, null).nivel)
    }
}

/** Html: el texto que se ve y los enlaces como (destino, texto visible). */
class HtmlTest {
    @Test
    fun textoVisibleYEnlaces() {
        // The style content must disappear, &nbsp; and &amp; must be decoded, and the <b> inside
        // the link must be flattened.
        val h = "<style>p{}</style><p>Hola&nbsp;Ana &amp; Luis</p><a href=\"https://a.example/x?a=1&amp;b=2\">Entra <b>aquí</b></a>"
        assertEquals("Hola Ana & Luis\nEntra aquí", Html.aTexto(h))
        assertEquals(listOf("https://a.example/x?a=1&b=2" to "Entra aquí"), Html.enlaces(h))
        assertEquals(listOf("https://www.b.example/p" to "www.b.example/p"), Html.enlacesEnTexto("Mira www.b.example/p."))
    }
}
