package com.talvevex.vigia.telefono

import androidx.compose.runtime.MutableLongState
import kotlinx.coroutines.delay

// Tick del cronómetro: actualiza la hora actual cada segundo.
suspend fun cronometroLoop(ahora: MutableLongState) {
    // Loops forever; only cancellation of the calling coroutine, seen at delay, stops it.
    while (true) {
        ahora.longValue = System.currentTimeMillis()
        delay(1000)
    }
}
