package com.talvevex.vigia.calendario

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * El teléfono se reinicia y se pierden las alarmas: se vuelven a programar.
 */
class Arranque : BroadcastReceiver() {
    override fun onReceive(ctx: Context, i: Intent) {
        // Alarms set with AlarmManager do not survive a reboot, so reminders and sync are both
        // rescheduled.
        Alarma.programar(ctx)
        Sincro.programar(ctx)
    }
}
