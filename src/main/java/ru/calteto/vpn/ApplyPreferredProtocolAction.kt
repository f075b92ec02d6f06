/*
 * Packages indraAppApplyPreferredProtocol as a single-argument callback, so UI code can pass a
 * plain (String?) -> Unit instead of the function and all its inputs. The constructor binds the
 * device store, the Android context and the protocol, routing, DNS, error and connection state
 * holders once. Each later invoke hands all of them, plus the chosen protocol, to that function.
 * The holders are shared references rather than copied values, so anything the function writes
 * into them reaches every other component holding the same objects.
 */
package ru.calteto.vpn

import android.content.Context

import ru.calteto.vpn.data.AppConfig
import ru.calteto.vpn.data.AppRoutingSettings
import ru.calteto.vpn.data.DeviceStore
import ru.calteto.vpn.data.RoutingSettings

/**
 * Holds no state of its own beyond the bound references. A null protocol is passed through
 * unchanged, so the meaning of null is decided by the called function.
 */
class ApplyPreferredProtocolAction(
    private val store: DeviceStore,
    private val preferredProtocol: androidx.compose.runtime.MutableState<String?>,
    private val vpnStatus: androidx.compose.runtime.MutableState<VpnStatus>,
    private val config: androidx.compose.runtime.MutableState<AppConfig?>,
    private val appRoutingSettings: androidx.compose.runtime.MutableState<AppRoutingSettings>,
    private val splitTunnelingEnabled: androidx.compose.runtime.MutableState<Boolean>,
    private val dnsMode: androidx.compose.runtime.MutableState<String>,
    private val routingSettings: androidx.compose.runtime.MutableState<RoutingSettings>,
    private val pendingRouteKey: androidx.compose.runtime.MutableState<String?>,
    private val pendingRouteEndpoint: androidx.compose.runtime.MutableState<String?>,
    private val pendingVpnConfig: androidx.compose.runtime.MutableState<String?>,
    private val connectedRouteKey: androidx.compose.runtime.MutableState<String?>,
    private val connectedRouteEndpoint: androidx.compose.runtime.MutableState<String?>,
    private val context: Context,
    private val vpnError: androidx.compose.runtime.MutableState<String?>,
    private val connectedAt: androidx.compose.runtime.MutableLongState,
) : (String?) -> Unit {
    /**
     * Arguments must follow indraAppApplyPreferredProtocol's parameter order. Several neighbours share
     * MutableState<String?>, so swapping two of them still compiles. The protocol comes last.
     */
    override fun invoke(protocol: String?) {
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
