/*
 * Turns updates to general routing settings into a callable object. Each call forwards the new
 * RoutingSettings, plus the store, the context and all the VPN, pending-route, connected-route and
 * error holders captured at construction, to indraAppApplyRoutingSettings. The handler only
 * delegates: what gets stored and which states are rewritten is decided by that function. The
 * shared MutableState objects are passed as they are, so changes made there are visible to the UI
 * that reads them.
 */
package ru.calteto.vpn

import android.content.Context

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import ru.calteto.vpn.data.AppConfig
import ru.calteto.vpn.data.AppRoutingSettings
import ru.calteto.vpn.data.DeviceStore
import ru.calteto.vpn.data.RoutingSettings

/**
 * Implements (RoutingSettings) -> Unit, so it can be passed anywhere a simple callback for new
 * routing settings is expected.
 */
class ApplyRoutingSettingsHandler(
    private val store: DeviceStore,
    private val routingSettings: MutableState<RoutingSettings>,
    private val vpnStatus: MutableState<VpnStatus>,
    private val config: MutableState<AppConfig?>,
    private val preferredProtocol: MutableState<String?>,
    private val appRoutingSettings: MutableState<AppRoutingSettings>,
    private val splitTunnelingEnabled: MutableState<Boolean>,
    private val dnsMode: MutableState<String>,
    private val pendingRouteKey: MutableState<String?>,
    private val pendingRouteEndpoint: MutableState<String?>,
    private val pendingVpnConfig: MutableState<String?>,
    private val connectedRouteKey: MutableState<String?>,
    private val connectedRouteEndpoint: MutableState<String?>,
    private val context: Context,
    private val vpnError: MutableState<String?>,
    private val connectedAt: MutableLongState
) : (RoutingSettings) -> Unit {
    override fun invoke(next: RoutingSettings) {
        indraAppApplyRoutingSettings(
            store = store,
            routingSettings = routingSettings,
            vpnStatus = vpnStatus,
            config = config,
            preferredProtocol = preferredProtocol,
            appRoutingSettings = appRoutingSettings,
            splitTunnelingEnabled = splitTunnelingEnabled,
            dnsMode = dnsMode,
            pendingRouteKey = pendingRouteKey,
            pendingRouteEndpoint = pendingRouteEndpoint,
            pendingVpnConfig = pendingVpnConfig,
            connectedRouteKey = connectedRouteKey,
            connectedRouteEndpoint = connectedRouteEndpoint,
            context = context,
            vpnError = vpnError,
            connectedAt = connectedAt,
            newSettings = next,
        )
    }
}
