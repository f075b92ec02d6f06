/*
 * Binds checkPing's coroutine scope, config, protocol choice, app routing settings and ping result
 * holder, so a screen can start a ping check through a no-argument callback that reuses the same
 * holders on every call.
 */
package ru.calteto.vpn

import ru.calteto.vpn.data.AppConfig
import ru.calteto.vpn.data.AppRoutingSettings

class CheckPingAction(
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val config: androidx.compose.runtime.MutableState<AppConfig?>,
    private val pingState: androidx.compose.runtime.MutableState<PingUiState>,
    private val preferredProtocol: androidx.compose.runtime.MutableState<String?>,
    private val appRoutingSettings: androidx.compose.runtime.MutableState<AppRoutingSettings>,
) : () -> Unit {
    override fun invoke() {
        checkPing(scope, config, pingState, preferredProtocol, appRoutingSettings)
    }

}
