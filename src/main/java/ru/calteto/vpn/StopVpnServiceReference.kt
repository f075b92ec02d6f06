package ru.calteto.vpn

import android.content.Context
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

class StopVpnServiceReference(
    private val context: Context,
    private val vpnStatus: MutableState<VpnStatus>,
    private val vpnError: MutableState<String?>,
    private val connectedAt: MutableLongState,
    private val connectedRouteKey: MutableState<String?>,
    private val connectedRouteEndpoint: MutableState<String?>,
    private val pendingVpnConfig: MutableState<String?>,
    private val pendingRouteKey: MutableState<String?>,
    private val pendingRouteEndpoint: MutableState<String?>
) : () -> Unit {
    /**
     * Order must match stopVpnService exactly: most arguments are MutableState<String?>, so a swap
     * compiles but clears or sets the wrong field.
     */
    override fun invoke() = stopVpnService(
        context, vpnStatus, vpnError, connectedAt, connectedRouteKey,
        connectedRouteEndpoint, pendingVpnConfig, pendingRouteKey, pendingRouteEndpoint
    )
}
