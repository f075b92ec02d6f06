/*
 * Mirrors the VPN service's status broadcasts into Compose state. Each intent carries a status
 * string plus optional route, start time and error extras, and onReceive maps them onto the
 * status, error, route, start time and screen holders. An unknown status or a null intent matches
 * no branch and leaves every holder untouched.
 */
package ru.calteto.vpn

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import ru.calteto.vpn.vpn.IndraVpnService

class VpnStatusReceiver(
    private val vpnStatus: androidx.compose.runtime.MutableState<VpnStatus>,
    private val vpnError: androidx.compose.runtime.MutableState<String?>,
    private val connectedAt: androidx.compose.runtime.MutableLongState,
    private val connectedRouteKey: androidx.compose.runtime.MutableState<String?>,
    private val connectedRouteEndpoint: androidx.compose.runtime.MutableState<String?>,
    private val screen: androidx.compose.runtime.MutableState<Screen>,
) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        val routeKey = intent?.getStringExtra(IndraVpnService.EXTRA_ROUTE_KEY)
        val routeEndpoint = intent?.getStringExtra(IndraVpnService.EXTRA_ROUTE_ENDPOINT)
        // A missing extra reads as 0, which takeIf turns into null, so connectedAt keeps its
        // previous value. For example, 42 is written, but 0 or -5 is not.
        val serviceConnectedAt = intent?.getLongExtra(IndraVpnService.EXTRA_CONNECTED_AT, 0L)?.takeIf { it > 0L }
        when (intent?.getStringExtra(IndraVpnService.EXTRA_STATUS)) {
            "starting" -> {
                vpnStatus.value = VpnStatus.Starting
                vpnError.value = null
                serviceConnectedAt?.let { connectedAt.longValue = it }
                // An absent route extra keeps the last known route instead of clearing it.
                connectedRouteKey.value = routeKey ?: connectedRouteKey.value
                connectedRouteEndpoint.value = routeEndpoint ?: connectedRouteEndpoint.value
            }

            "running" -> {
                vpnStatus.value = VpnStatus.Running
                vpnError.value = null
                serviceConnectedAt?.let { connectedAt.longValue = it }
                connectedRouteKey.value = routeKey ?: connectedRouteKey.value
                connectedRouteEndpoint.value = routeEndpoint ?: connectedRouteEndpoint.value
            }

            "error" -> {
                vpnStatus.value = VpnStatus.Error
                // A missing or blank error extra falls back to a fixed message, so the error
                // holder is never null in this state.
                vpnError.value = intent?.getStringExtra(IndraVpnService.EXTRA_ERROR)
                    ?.takeIf { it.isNotBlank() }
                    ?: "VPN не запустился"
                connectedRouteKey.value = null
                connectedRouteEndpoint.value = null
                screen.value = Screen.Home
            }

            "stopped" -> {
                vpnStatus.value = VpnStatus.Idle
                vpnError.value = null
                connectedRouteKey.value = null
                connectedRouteEndpoint.value = null
                // On stop, only the Connected screen is left and other screens stay put. The error
                // case above, by contrast, always goes to Home.
                if (screen.value == Screen.Connected) screen.value = Screen.Home
            }
        }
    }

}
