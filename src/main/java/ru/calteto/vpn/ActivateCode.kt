/*
 * Activates the normalized code with the server for this device, saving the returned token (if
 * any) and config. It then goes to Home after a short pause, or on any failure shows a user
 * message and returns to Code.
 */
package ru.calteto.vpn

import android.os.Build

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.delay

import ru.calteto.vpn.data.AppApi
import ru.calteto.vpn.data.AppConfig
import ru.calteto.vpn.data.DeviceStore

suspend fun activateCode(
    api: AppApi,
    normalizedCode: String,
    store: DeviceStore,
    restoringSession: MutableState<Boolean>,
    config: MutableState<AppConfig?>,
    screen: MutableState<Screen>,
    previousScreen: MutableState<Screen>,
    error: MutableState<String?>
) {
    api.runCatching {
        activate(normalizedCode, store.deviceId(), Build.MODEL ?: "Android")
    }.onSuccess {
        it.token?.let { token -> store.saveToken(token) }
        store.saveCachedConfig(it)
        restoringSession.value = false
        config.value = it
        // Waits 700 ms after publishing the config before switching to Home.
        delay(700)
        indraAppGo(screen, previousScreen, Screen.Home)
    }.onFailure {
        error.value = it.userMessage()
        indraAppGo(screen, previousScreen, Screen.Code)
    }
}
