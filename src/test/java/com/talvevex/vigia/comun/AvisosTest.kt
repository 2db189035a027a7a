/*
 * Checks Avisos.avisar. With the notification permission granted, passing true as the third
 * argument posts on vigia_estafa, a channel created with high importance, and false posts on
 * vigia_aviso, both with the given small icon. With the permission denied, nothing is posted.
 */
package com.talvevex.vigia.comun

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class AvisosTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val nm = app.getSystemService(NotificationManager::class.java)!!

    @Test
    fun avisaEnSuCanalConElIconoDeAviso() {
        // POST_NOTIFICATIONS is a runtime permission, so it is granted through the shadow.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        Avisos.avisar(app, 7, true, "Es una estafa · 600112233", "No contestes.", Intent(), R.drawable.ic_aviso)
        Avisos.avisar(app, 8, false, "Cuidado · 611000000", "Mete prisa.", null, R.drawable.ic_aviso)

        // Notifications are looked up by the ids 7 and 8 that were passed to avisar.
        val grave = shadowOf(nm).getNotification(7)
        assertEquals("vigia_estafa", grave.channelId)
        assertEquals(R.drawable.ic_aviso, grave.smallIcon.resId)
        assertEquals("vigia_aviso", shadowOf(nm).getNotification(8).channelId)
        assertEquals(NotificationManager.IMPORTANCE_HIGH, nm.getNotificationChannel("vigia_estafa").importance)
    }

    @Test
    fun sinPermisoNoAvisa() {
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        Avisos.avisar(app, 9, true, "Es una estafa", "No contestes.", null, R.drawable.ic_aviso)
        assertEquals(0, shadowOf(nm).size())
    }
}
