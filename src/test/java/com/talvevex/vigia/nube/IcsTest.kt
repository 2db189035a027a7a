/*
 * Runs events through an Ics.escribir and Ics.leer round trip and checks that the uid, times,
 * video link, escaped text and folding all survive. It also reads a calendar text as another
 * program would write it: a Windows zone name, a link split across a folded line, a quoted
 * attendee name and a cancellation. Every check works on the single event that leer returns.
 */
package com.talvevex.vigia.nube

import androidx.test.ext.junit.runners.AndroidJUnit4
import java.util.Calendar
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class IcsTest {

    /**
     * Returns midnight of a local day. clear() resets the time fields, and m - 1 turns a 1-based
     * month into Calendar's 0-based month. For example, dia(2026, 3, 2) is 2 March 2026 at 00:00.
     */
    private fun dia(a: Int, m: Int, d: Int) = Calendar.getInstance().apply { clear(); set(a, m - 1, d) }.timeInMillis

    @Test
    fun unEventoEscritoYLeidoConservaSusFechasYSuEnlace() {
        val video = Evento.enlaceVideo()
        // The title has a semicolon and the notes have a line break, so the round trip tests text
        // escaping as well as the times.
        val conHora = Evento(titulo = "Revisión; anual", inicio = 1_767_261_600_000L, fin = 1_767_265_200_000L,
            video = video, notas = "Primera línea\nsegunda", organizador = "ana@correo.example")
        val leido = Ics.leer(Ics.escribir(conHora)).single()
        assertEquals(conHora.uid, leido.uid)
        assertEquals(conHora.inicio, leido.inicio)
        assertEquals(conHora.fin, leido.fin)
        assertEquals(video, leido.video)
        assertEquals("Revisión; anual", leido.titulo)
        assertEquals("Primera línea\nsegunda", leido.notas)

        // An all-day event that starts on 2 March and ends at midnight on 5 March.
        val deDias = Evento(titulo = "Congreso", todoElDia = true, inicio = dia(2026, 3, 2), fin = dia(2026, 3, 5))
        val leidoDias = Ics.leer(Ics.escribir(deDias)).single()
        assertTrue(leidoDias.todoElDia)
        assertEquals(deDias.inicio, leidoDias.inicio)
        assertEquals(deDias.fin, leidoDias.fin)
        // El editor guarda el fin de un evento de todo el día como el último milisegundo de su último día
        val delEditor = deDias.copy(fin = dia(2026, 3, 5) - 1)
        // An end set one millisecond before midnight on 5 March comes back as exactly that
        // midnight. The two ways of writing an all-day end therefore read the same.
        assertEquals(deDias.fin, Ics.leer(Ics.escribir(delEditor)).single().fin)

        // Un emoji justo en el pliegue y muchos acentos: las líneas se pliegan por octetos, sin partir caracteres.
        val largo = Evento(titulo = "x".repeat(65) + "🎉" + "é".repeat(60))
        val octetos = Ics.escribir(largo).toByteArray(Charsets.UTF_8)
        // Every physical line, split on CRLF, must be at most 75 octets long.
        assertTrue(String(octetos, Charsets.UTF_8).split("\r\n").all { it.toByteArray(Charsets.UTF_8).size <= 75 })
        assertEquals(largo.titulo, Ics.leer(String(octetos, Charsets.UTF_8)).single().titulo)
    }

    @Test
    fun leeLaZonaDeWindowsElEnlaceDeLaDescripcionYLaCancelacion() {
        // The start zone is quoted and the end zone is not. The description carries escaped \n
        // sequences and a link whose tail sits on a continuation line that starts with one space.
        val texto = listOf(
            "BEGIN:VCALENDAR", "METHOD:CANCEL", "BEGIN:VEVENT", "UID:abc",
            "DTSTART;TZID=\"Romance Standard Time\":20260115T093000",
            "DTEND;TZID=Romance Standard Time:20260115T103000",
            "SUMMARY:Equipo", "DESCRIPTION:Hola\\n\\nVideollamada cifrada de Vigía: https://video.salas.example/r/0123456789abcdef#",
            " ABCDEFGHIJKLMNOPQRSTUV",
            "ATTENDEE;CN=\"Luis Gil\";PARTSTAT=ACCEPTED:mailto:luis@correo.example",
            "END:VEVENT", "END:VCALENDAR",
        ).joinToString("\r\n")
        val e = Ics.leer(texto).single()
        // The test expects "Romance Standard Time" to resolve to Europe/Madrid, at 9:30 on 15
        // January 2026.
        val madrid = Calendar.getInstance(TimeZone.getTimeZone("Europe/Madrid")).apply { clear(); set(2026, 0, 15, 9, 30) }
        assertEquals(madrid.timeInMillis, e.inicio)
        assertEquals(madrid.timeInMillis + 3_600_000, e.fin)
        // The folded tail is joined back without its leading space, so the full link comes out
        // whole.
        assertEquals("https://video.salas.example/r/0123456789abcdef#ABCDEFGHIJKLMNOPQRSTUV", e.video)
        // With the video line and the blank lines removed, only "Hola" is left in the notes.
        assertEquals("Hola", e.notas)
        // The quotes around CN are dropped, the mailto: prefix is removed, and PARTSTAT=ACCEPTED
        // becomes "acepta".
        assertEquals(Asistente("Luis Gil", "luis@correo.example", "", "acepta"), e.asistentes.single())
        // METHOD:CANCEL on the calendar marks the event as deleted.
        assertTrue(e.borrado)
    }
}
