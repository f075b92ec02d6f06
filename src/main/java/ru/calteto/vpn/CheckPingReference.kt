/*
 * Packages a coroutine scope and four Compose states as a no-argument callback, so a ping check
 * can start without passing arguments.
 */
package ru.calteto.vpn

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import ru.calteto.vpn.data.AppConfig
import ru.calteto.vpn.data.AppRoutingSettings

/**
 * Being private, this class is visible only inside this file.
 */
private class CheckPingReference(
    private val scope: CoroutineScope,
    private val config: MutableState<AppConfig?>,
    private val pingState: MutableState<PingUiState>,
    private val preferredProtocol: MutableState<String?>,
    private val appRoutingSettings: MutableState<AppRoutingSettings>
) : () -> Unit {
    /**
     * Arguments go positionally, in checkPing's order.
     */
    override fun invoke() = checkPing(scope, config, pingState, preferredProtocol, appRoutingSettings)
}
