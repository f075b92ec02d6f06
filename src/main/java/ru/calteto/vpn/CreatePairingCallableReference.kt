/*
 * Wraps IndraApp's createPairing() as a no-argument function object. The eleven values it needs
 * are captured when it is built and handed back, in the same order, each time invoke() runs. The
 * arity 0, the name and the JVM signature string given to FunctionReferenceImpl make the reference
 * report that target.
 */
package ru.calteto.vpn

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import ru.calteto.vpn.data.AppApi
import ru.calteto.vpn.data.AppConfig
import ru.calteto.vpn.data.DeviceStore

// Callable reference to IndraApp's local createPairing().
private class CreatePairingCallableReference(
    private val store: DeviceStore,
    private val scope: CoroutineScope,
    private val config: MutableState<AppConfig?>,
    private val devicesError: MutableState<String?>,
    private val pairingLoading: MutableState<Boolean>,
    private val pairingError: MutableState<String?>,
    private val api: AppApi,
    private val pairingCode: MutableState<String?>,
    private val pairingExpiresAt: MutableState<String?>,
    private val screen: MutableState<Screen>,
    private val previousScreen: MutableState<Screen>,
) : kotlin.jvm.internal.FunctionReferenceImpl(
    0,
    kotlin.jvm.internal.Intrinsics.Kotlin::class.java,
    "createPairing",
    "IndraApp\$createPairing(Lru/calteto/vpn/data/DeviceStore;Lkotlinx/coroutines/CoroutineScope;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;Lru/calteto/vpn/data/AppApi;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;)V",
    0
), kotlin.jvm.functions.Function0<Any?> {
    /**
     * Arity 0 matches Function0, so the caller passes nothing, and the Unit result satisfies the
     * Any? return type.
     */
    override fun invoke() {
        // The order follows the signature string. Four of these are MutableState<String?> and two
        // are MutableState<Screen>, so swapping two of the same type still compiles; check each
        // position against the signature when editing.
        indraAppCreatePairing(
            store, 
            scope, 
            config, 
            devicesError, 
            pairingLoading, 
            pairingError, 
            api, 
            pairingCode, 
            pairingExpiresAt, 
            screen, 
            previousScreen
        )
    }
}
