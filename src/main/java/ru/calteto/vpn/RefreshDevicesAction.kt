/*
 * Exposes refreshDevices as a no-argument callback bound to the store, the API client, the scope
 * and the holders for the device list, loading flag, error and config. Each invoke forwards the
 * same holder objects, so refreshDevices' updates land where the UI reads them.
 */
package ru.calteto.vpn

import ru.calteto.vpn.data.AppApi
import ru.calteto.vpn.data.AppConfig
import ru.calteto.vpn.data.DeviceInfo
import ru.calteto.vpn.data.DeviceStore

class RefreshDevicesAction(
    private val store: DeviceStore,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val devicesError: androidx.compose.runtime.MutableState<String?>,
    private val devicesLoading: androidx.compose.runtime.MutableState<Boolean>,
    private val api: AppApi,
    private val devices: androidx.compose.runtime.MutableState<List<DeviceInfo>>,
    private val config: androidx.compose.runtime.MutableState<AppConfig?>,
) : () -> Unit {
    override fun invoke() {
        refreshDevices(
            store,
            scope,
            devicesError,
            devicesLoading,
            api,
            devices,
            config
        )
    }

}
