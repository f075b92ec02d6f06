/*
 * Measures one route's latency and writes a success or failure status line.
 */
package ru.calteto.vpn

import androidx.compose.runtime.MutableState
import ru.calteto.vpn.data.AppConfig

internal suspend fun checkRouteLatency(
    config: AppConfig,
    routeKey: String,
    pingSubtitle: MutableState<String>,
    pingLoading: MutableState<Boolean>
) {
    runCatching { measureRouteLatency(config, routeKey) }
        .onSuccess { pingSubtitle.value = "сервер отвечает: $it мс" }
        .onFailure { pingSubtitle.value = "не удалось проверить задержку" }
    // Reached after success or any caught exception, so loading ends either way.
    pingLoading.value = false
}
