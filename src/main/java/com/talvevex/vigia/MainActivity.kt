/*
 * Runs one-time setup on each creation: notification channel first, then the scheduling and
 * service-start calls, then the Compose content.
 */
package com.talvevex.vigia

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Notifier.ensureChannel(this)
        BackgroundWork.schedule(this)
        ProtectionService.start(this)
        setContent { PiezasMainActivity.homeConTema() }
    }
}
