package ru.calteto.vpn

import android.content.Context
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import ru.calteto.vpn.data.AppConfig
import ru.calteto.vpn.data.AppRoutingSettings
import ru.calteto.vpn.data.DeviceStore
import ru.calteto.vpn.data.RoutingSettings

// Callable reference to IndraApp's local applyDnsMode().
class ApplyDnsModeCallableReference(
    private val store: DeviceStore,
    private val dnsMode: MutableState<String>,
    private val vpnStatus: MutableState<VpnStatus>,
    private val config: MutableState<AppConfig?>,
    private val preferredProtocol: MutableState<String?>,
    private val appRoutingSettings: MutableState<AppRoutingSettings>,
    private val splitTunnelingEnabled: MutableState<Boolean>,
    private val routingSettings: MutableState<RoutingSettings>,
    private val pendingRouteKey: MutableState<String?>,
    private val pendingRouteEndpoint: MutableState<String?>,
    private val pendingVpnConfig: MutableState<String?>,
    private val connectedRouteKey: MutableState<String?>,
    private val connectedRouteEndpoint: MutableState<String?>,
    private val context: Context,
    private val vpnError: MutableState<String?>,
    private val connectedAt: MutableLongState,
) : kotlin.jvm.internal.FunctionReferenceImpl(
    1,
    kotlin.jvm.internal.Intrinsics.Kotlin::class.java,
    "applyDnsMode",
    "IndraApp\$applyDnsMode(Lru/calteto/vpn/data/DeviceStore;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;Landroid/content/Context;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableLongState;Ljava/lang/String;)V",
    0
), kotlin.jvm.functions.Function1<String, Any?> {
    // Arity 1 matches Function1<String, Any?>. Unlike the protocol reference, the mode is
    // non-null, so no null reaches the callee through here.
    override fun invoke(mode: String) {
        // The sixteen captured values precede the mode, in signature-string order.
        // preferredProtocol and the route fields all share one type, so a misplaced one compiles
        // silently. Check each position against the signature when editing.
        indraAppApplyDnsMode(
            store,
            dnsMode,
            vpnStatus,
            config,
            preferredProtocol,
            appRoutingSettings,
            splitTunnelingEnabled,
            routingSettings,
            pendingRouteKey,
            pendingRouteEndpoint,
            pendingVpnConfig,
            connectedRouteKey,
            connectedRouteEndpoint,
            context,
            vpnError,
            connectedAt,
            mode
        )
    }
}
