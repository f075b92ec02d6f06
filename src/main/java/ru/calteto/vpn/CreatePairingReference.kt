package ru.calteto.vpn

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import ru.calteto.vpn.data.AppApi
import ru.calteto.vpn.data.AppConfig
import ru.calteto.vpn.data.DeviceStore

/**
 * Captures everything indraAppCreatePairing needs so it can be handed out as a no-argument callback.
 */
class CreatePairingReference(
    private val store: DeviceStore,
    private val scope: CoroutineScope,
    private val config: MutableState<AppConfig?>,
    private val devicesError: MutableState<String?>,
    private val pairingLoading: MutableState<Boolean>,
    private val pairingError: MutableState<String?>,
    private val api: AppApi,
    private val pairingCode: MutableState<String?>,
    private val pairingExpiresAt: MutableState<String?>,
    private val screen: MutableState<Screen>,
    private val previousScreen: MutableState<Screen>
) : () -> Unit {
    /**
     * Positional forwarding: several arguments share the type MutableState<String?>, so a swapped
     * order still compiles but writes to the wrong state.
     */
    override fun invoke() = indraAppCreatePairing(
        store, scope, config, devicesError, pairingLoading, pairingError, api,
        pairingCode, pairingExpiresAt, screen, previousScreen
    )
}
