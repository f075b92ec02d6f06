/*
 * Wraps IndraApp's refreshPlan() as a no-argument function object. The store, coroutine scope, API
 * and three Compose states are captured when it is built, and each invoke() passes them through
 * unchanged.
 */
package ru.calteto.vpn

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import ru.calteto.vpn.data.AppApi
import ru.calteto.vpn.data.AppConfig
import ru.calteto.vpn.data.DeviceStore

// Callable reference to IndraApp's local refreshPlan().
class RefreshPlanCallableReference(
    private val store: DeviceStore,
    private val scope: CoroutineScope,
    private val planNotice: MutableState<String?>,
    private val planLoading: MutableState<Boolean>,
    private val api: AppApi,
    private val config: MutableState<AppConfig?>,
) : kotlin.jvm.internal.FunctionReferenceImpl(
    0,
    kotlin.jvm.internal.Intrinsics.Kotlin::class.java,
    "refreshPlan",
    "IndraApp\$refreshPlan(Lru/calteto/vpn/data/DeviceStore;Lkotlinx/coroutines/CoroutineScope;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;Lru/calteto/vpn/data/AppApi;Landroidx/compose/runtime/MutableState;)V",
    0
), kotlin.jvm.functions.Function0<Any?> {
    /**
     * Arity 0 matches Function0: the caller supplies nothing and receives Unit.
     */
    override fun invoke() {
        // Every parameter here has a distinct type, so a misplaced argument is a compile error
        // rather than a silent mix-up.
        indraAppRefreshPlan(store, scope, planNotice, planLoading, api, config)
    }
}
