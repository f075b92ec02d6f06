package ru.calteto.vpn

import android.content.Context
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import ru.calteto.vpn.data.AppConfig
import ru.calteto.vpn.data.AppRoutingSettings
import ru.calteto.vpn.data.DeviceStore
import ru.calteto.vpn.data.RoutingSettings

// Callable reference to IndraApp's local applyPreferredProtocol(); the protocol may be null.
private class ApplyPreferredProtocolCallableReference(
    private val store: DeviceStore,
    private val preferredProtocol: MutableState<String?>,
    private val vpnStatus: MutableState<VpnStatus>,
    private val config: MutableState<AppConfig?>,
    private val appRoutingSettings: MutableState<AppRoutingSettings>,
    private val splitTunnelingEnabled: MutableState<Boolean>,
    private val dnsMode: MutableState<String>,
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
    "applyPreferredProtocol",
    "IndraApp\$applyPreferredProtocol(Lru/calteto/vpn/data/DeviceStore;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;Landroid/content/Context;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableLongState;Ljava/lang/String;)V",
    0
), kotlin.jvm.functions.Function1<String?, Any?> {
    // Arity 1 matches Function1<String?, Any?>. The caller supplies only the protocol, and a null
    // is forwarded unchanged with nothing substituted.
    override fun invoke(protocol: String?) {
        // The sixteen captured values come first, in signature-string order, and the protocol
        // comes last. Several are MutableState<String?>, so a swapped pair would still compile.
        // This order differs from the applyDnsMode reference's order.
        indraAppApplyPreferredProtocol(
            store,
            preferredProtocol,
            vpnStatus,
            config,
            appRoutingSettings,
            splitTunnelingEnabled,
            dnsMode,
            routingSettings,
            pendingRouteKey,
            pendingRouteEndpoint,
            pendingVpnConfig,
            connectedRouteKey,
            connectedRouteEndpoint,
            context,
            vpnError,
            connectedAt,
            protocol
        )
    }
}
