/*
 * Turns updates to per-app routing into a callable object. Each call passes the new
 * AppRoutingSettings to indraAppApplyAppRoutingSettings, together with the store, the context and
 * every VPN, routing and connection state holder captured at construction. The handler adds no
 * logic of its own: what gets saved and which states change is decided by that function. Because
 * the holders are passed as the same MutableState objects, any writes made there reach every
 * observer of those states.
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
 * Implements (AppRoutingSettings) -> Unit, so it can be passed wherever a plain callback for new
 * app-routing settings is expected.
 */
class ApplyAppRoutingSettingsHandler(
    private val store: DeviceStore,
    private val appRoutingSettings: MutableState<AppRoutingSettings>,
    private val vpnStatus: MutableState<VpnStatus>,
    private val config: MutableState<AppConfig?>,
    private val preferredProtocol: MutableState<String?>,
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
    private val connectedAt: MutableLongState
) : (AppRoutingSettings) -> Unit {
    override fun invoke(next: AppRoutingSettings) {
        indraAppApplyAppRoutingSettings(
            store = store,
            appRoutingSettings = appRoutingSettings,
            vpnStatus = vpnStatus,
            config = config,
            preferredProtocol = preferredProtocol,
            splitTunnelingEnabled = splitTunnelingEnabled,
            dnsMode = dnsMode,
            routingSettings = routingSettings,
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
