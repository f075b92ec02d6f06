/*
 * Wraps IndraApp's openTelegram() as a no-argument function object that captures a Context and an
 * error state.
 */
package ru.calteto.vpn

import android.content.Context
import androidx.compose.runtime.MutableState

// Callable reference to IndraApp's local openTelegram().
private class OpenTelegramCallableReference3(
    private val context: Context,
    private val error: MutableState<String?>,
) : kotlin.jvm.internal.FunctionReferenceImpl(
    0,
    kotlin.jvm.internal.Intrinsics.Kotlin::class.java,
    "openTelegram",
    "IndraApp\$openTelegram(Landroid/content/Context;Landroidx/compose/runtime/MutableState;)V",
    0
), kotlin.jvm.functions.Function0<Any?> {
    override fun invoke() {
        // The arguments go in signature order, the Context then the error state, and neither is
        // altered.
        indraAppOpenTelegram(context, error)
    }
}
