package com.talvevex.vigia

import android.os.Handler
import android.os.Looper
import androidx.compose.ui.platform.AndroidUiDispatcher
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement
import org.robolectric.Shadows.shadowOf
import kotlin.coroutines.ContinuationInterceptor

/**
 * Compose keeps one [AndroidUiDispatcher.Main] per JVM, and the global snapshot's changes are applied on it. When a
 * test ends with its callback posted to the main looper, Robolectric's reset drops the message and the dispatcher
 * never runs again: every later screen waits for idle forever (robolectric#7055). Put before the Compose rule
 * (`@get:Rule(order = 0)`), this posts the callback again before the Compose rule first waits, and at the end runs
 * what the test left on the main looper, so that it leaves no dispatch pending for the next test.
 */
class ComposeDespierto : TestRule {
    override fun apply(base: Statement, description: Description) = object : Statement() {
        override fun evaluate() {
            val d = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
            val aviso = AndroidUiDispatcher::class.java.getDeclaredField("dispatchCallback").apply { isAccessible = true }
            Handler(Looper.getMainLooper()).post(aviso.get(d) as Runnable)
            try {
                base.evaluate()
            } finally {
                shadowOf(Looper.getMainLooper()).idle()
            }
        }
    }
}
