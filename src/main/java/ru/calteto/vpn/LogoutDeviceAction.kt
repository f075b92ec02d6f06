/*
 * Turns logoutDevice into a callback that takes only the device to log out. The constructor
 * captures the store, the API client, the coroutine scope, the context and state holders for
 * several areas: the device list and its error, VPN status and route, the pending connection,
 * pairing, the login code, session restore, the general error and navigation. invoke forwards them
 * all, with the device appended last. The holders are the same objects the rest of the UI
 * observes, so whatever logoutDevice changes in them is visible there without extra wiring.
 */
package ru.calteto.vpn

import android.content.Context

import ru.calteto.vpn.data.AppApi
import ru.calteto.vpn.data.AppConfig
import ru.calteto.vpn.data.DeviceInfo
import ru.calteto.vpn.data.DeviceStore

class LogoutDeviceAction(
    private val store: DeviceStore,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val devicesError: androidx.compose.runtime.MutableState<String?>,
    private val api: AppApi,
    private val context: Context,
    private val vpnStatus: androidx.compose.runtime.MutableState<VpnStatus>,
    private val vpnError: androidx.compose.runtime.MutableState<String?>,
    private val connectedAt: androidx.compose.runtime.MutableLongState,
    private val connectedRouteKey: androidx.compose.runtime.MutableState<String?>,
    private val connectedRouteEndpoint: androidx.compose.runtime.MutableState<String?>,
    private val pendingVpnConfig: androidx.compose.runtime.MutableState<String?>,
    private val pendingRouteKey: androidx.compose.runtime.MutableState<String?>,
    private val pendingRouteEndpoint: androidx.compose.runtime.MutableState<String?>,
    private val code: androidx.compose.runtime.MutableState<String>,
    private val restoringSession: androidx.compose.runtime.MutableState<Boolean>,
    private val config: androidx.compose.runtime.MutableState<AppConfig?>,
    private val devices: androidx.compose.runtime.MutableState<List<DeviceInfo>>,
    private val pairingCode: androidx.compose.runtime.MutableState<String?>,
    private val pairingExpiresAt: androidx.compose.runtime.MutableState<String?>,
    private val pairingError: androidx.compose.runtime.MutableState<String?>,
    private val error: androidx.compose.runtime.MutableState<String?>,
    private val screen: androidx.compose.runtime.MutableState<Screen>,
    private val previousScreen: androidx.compose.runtime.MutableState<Screen>,
) : (DeviceInfo) -> Unit {
    override fun invoke(device: DeviceInfo) {
        // Argument order must match logoutDevice's parameter list exactly. Many neighbours share
        // the MutableState<String?> type, such as pendingRouteKey and pendingRouteEndpoint, so
        // swapping two of them still compiles but mixes up their values.
        logoutDevice(
            store,
            scope,
            devicesError,
            api,
            context,
            vpnStatus,
            vpnError,
            connectedAt,
            connectedRouteKey,
            connectedRouteEndpoint,
            pendingVpnConfig,
            pendingRouteKey,
            pendingRouteEndpoint,
            code,
            restoringSession,
            config,
            devices,
            pairingCode,
            pairingExpiresAt,
            pairingError,
            error,
            screen,
            previousScreen,
            device
        )
    }

}
