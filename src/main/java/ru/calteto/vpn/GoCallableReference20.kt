/*
 * Wraps IndraApp's go() as a one-argument function object that holds both screen states.
 */
package ru.calteto.vpn

import androidx.compose.runtime.MutableState

// Callable reference to IndraApp's local go().
private class GoCallableReference20(
    private val screen: MutableState<Screen>,
    private val previousScreen: MutableState<Screen>,
) : kotlin.jvm.internal.FunctionReferenceImpl(
    1,
    kotlin.jvm.internal.Intrinsics.Kotlin::class.java,
    "go",
    "IndraApp\$go(Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;Lru/calteto/vpn/Screen;)V",
    0
), kotlin.jvm.functions.Function1<Screen, Any?> {
    override fun invoke(next: Screen) {
        // screen precedes previousScreen as in the signature; both are MutableState<Screen>, so a
        // swap would compile.
        indraAppGo(screen, previousScreen, next)
    }
}
