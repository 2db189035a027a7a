package com.talvevex.vigia.correo

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Al arrancar, vuelve a programar la vigilancia. */
class Arranque : BroadcastReceiver() {
    /**
     * Any intent delivered here reschedules; its action is not checked.
     */
    override fun onReceive(ctx: Context, i: Intent) {
        Vigilante.programar(ctx)
    }
}
