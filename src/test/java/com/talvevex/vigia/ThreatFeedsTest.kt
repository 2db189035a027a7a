/*
 * A Robolectric test of the threat-feed download. It starts the local HTTPS test server and
 * publishes a hosts-format list and a plain domain list at the two feed URLs. It then checks that
 * ThreatFeeds.update stores only valid, normalized domains.
 */
package com.talvevex.vigia

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ThreatFeedsTest {
    private val ctx = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun bajaLasDosListasYEscribeLaBase() {
        ServidorPrueba.arrancar()
        // In hosts format, the comment line and the localhost entry must be skipped.
        ServidorPrueba.publicar("https://urlhaus.abuse.ch/downloads/hostfile/",
            "# URLhaus\n127.0.0.1\tmalware.example\n127.0.0.1\tlocalhost\n")
        ServidorPrueba.publicar("https://raw.githubusercontent.com/Phishing-Database/Phishing.Database/" +
            "master/phishing-domains-NEW-today.txt", "www.Pesca.example\nno_es_dominio\n")

        assertTrue(ThreatFeeds.update(ctx))
        assertEquals(setOf("malware.example", "pesca.example"), ThreatFeeds.load(ctx))
        assertEquals(2, ThreatFeeds.count(ctx))
    }
}
