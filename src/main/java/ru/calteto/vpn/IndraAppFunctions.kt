package ru.calteto.vpn

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URI
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.calteto.vpn.data.ApiException
import ru.calteto.vpn.data.AppApi
import ru.calteto.vpn.data.AppConfig
import ru.calteto.vpn.data.AppRoutingSettings
import ru.calteto.vpn.data.DeviceInfo
import ru.calteto.vpn.data.DeviceStore
import ru.calteto.vpn.data.DomainRouteRule
import ru.calteto.vpn.data.PlanInfo
import ru.calteto.vpn.data.RouteRuleModes
import ru.calteto.vpn.data.RoutingSettings
import ru.calteto.vpn.vpn.IndraVpnService
import ru.calteto.vpn.vpn.SingBoxConfig

private const val SupportTelegramUrl = "https://t.me/vpn_support"

/** The server's own text for an error reply; a failed connection gets a plain message. */
fun Throwable.userMessage(): String = (this as? ApiException)?.message ?: "Нет связи с сервером"

fun indraAppGo(screen: MutableState<Screen>, previousScreen: MutableState<Screen>, next: Screen) {
    previousScreen.value = screen.value
    screen.value = next
}

/** The tunnel JSON, the route key and its "host:port", or null when no route is usable. */
internal fun buildTunnel(
    config: AppConfig?,
    preferredProtocol: String?,
    splitTunnelingEnabled: Boolean,
    dnsMode: String,
    routingSettings: RoutingSettings,
    appRoutingSettings: AppRoutingSettings,
): Triple<String, String, String>? {
    val current = config ?: return null
    val json = SingBoxConfig.build(current, preferredProtocol, splitTunnelingEnabled, dnsMode, routingSettings, appRoutingSettings) ?: return null
    val (key, protocol) = SingBoxConfig.primaryProtocol(current, preferredProtocol, appRoutingSettings) ?: return null
    val endpoint = routeEndpoint(protocol.uri ?: return null)
    return Triple(json, key, "${endpoint.host}:${endpoint.port}")
}

internal fun routeEndpoint(uri: String): ProbeEndpoint = URI(uri).let { ProbeEndpoint(it.host, if (it.port > 0) it.port else 443) }

internal fun startVpnService(
    context: Context,
    tunnel: Triple<String, String, String>,
    vpnStatus: MutableState<VpnStatus>,
    vpnError: MutableState<String?>,
    connectedRouteKey: MutableState<String?>,
    connectedRouteEndpoint: MutableState<String?>,
) {
    vpnStatus.value = VpnStatus.Starting
    vpnError.value = null
    connectedRouteKey.value = tunnel.second
    connectedRouteEndpoint.value = tunnel.third
    context.startService(
        Intent(context, IndraVpnService::class.java)
            .putExtra(IndraVpnService.EXTRA_CONFIG, tunnel.first)
            .putExtra(IndraVpnService.EXTRA_ROUTE_KEY, tunnel.second)
            .putExtra(IndraVpnService.EXTRA_ROUTE_ENDPOINT, tunnel.third)
    )
}

fun stopVpnService(
    context: Context,
    vpnStatus: MutableState<VpnStatus>,
    vpnError: MutableState<String?>,
    connectedAt: MutableLongState,
    connectedRouteKey: MutableState<String?>,
    connectedRouteEndpoint: MutableState<String?>,
    pendingVpnConfig: MutableState<String?>,
    pendingRouteKey: MutableState<String?>,
    pendingRouteEndpoint: MutableState<String?>,
) {
    context.startService(Intent(context, IndraVpnService::class.java).setAction(IndraVpnService.ACTION_STOP))
    vpnStatus.value = VpnStatus.Idle
    vpnError.value = null
    connectedAt.longValue = 0L
    connectedRouteKey.value = null
    connectedRouteEndpoint.value = null
    pendingVpnConfig.value = null
    pendingRouteKey.value = null
    pendingRouteEndpoint.value = null
}

/** The step the four settings share after saving: a starting or running VPN comes back on the new config. */
private fun restartVpnIfActive(
    vpnStatus: MutableState<VpnStatus>,
    config: MutableState<AppConfig?>,
    preferredProtocol: MutableState<String?>,
    appRoutingSettings: MutableState<AppRoutingSettings>,
    splitTunnelingEnabled: MutableState<Boolean>,
    dnsMode: MutableState<String>,
    routingSettings: MutableState<RoutingSettings>,
    pendingRouteKey: MutableState<String?>,
    pendingRouteEndpoint: MutableState<String?>,
    pendingVpnConfig: MutableState<String?>,
    connectedRouteKey: MutableState<String?>,
    connectedRouteEndpoint: MutableState<String?>,
    context: Context,
    vpnError: MutableState<String?>,
    connectedAt: MutableLongState,
) {
    if (vpnStatus.value != VpnStatus.Starting && vpnStatus.value != VpnStatus.Running) return
    val tunnel = buildTunnel(config.value, preferredProtocol.value, splitTunnelingEnabled.value, dnsMode.value, routingSettings.value, appRoutingSettings.value)
    if (tunnel == null) {
        stopVpnService(context, vpnStatus, vpnError, connectedAt, connectedRouteKey, connectedRouteEndpoint, pendingVpnConfig, pendingRouteKey, pendingRouteEndpoint)
        vpnError.value = "Нет доступного маршрута"
        return
    }
    pendingVpnConfig.value = null
    pendingRouteKey.value = null
    pendingRouteEndpoint.value = null
    startVpnService(context, tunnel, vpnStatus, vpnError, connectedRouteKey, connectedRouteEndpoint)
}

fun indraAppApplyPreferredProtocol(
    store: DeviceStore,
    preferredProtocol: MutableState<String?>,
    vpnStatus: MutableState<VpnStatus>,
    config: MutableState<AppConfig?>,
    appRoutingSettings: MutableState<AppRoutingSettings>,
    splitTunnelingEnabled: MutableState<Boolean>,
    dnsMode: MutableState<String>,
    routingSettings: MutableState<RoutingSettings>,
    pendingRouteKey: MutableState<String?>,
    pendingRouteEndpoint: MutableState<String?>,
    pendingVpnConfig: MutableState<String?>,
    connectedRouteKey: MutableState<String?>,
    connectedRouteEndpoint: MutableState<String?>,
    context: Context,
    vpnError: MutableState<String?>,
    connectedAt: MutableLongState,
    protocol: String?,
) {
    store.savePreferredProtocol(protocol)
    preferredProtocol.value = protocol
    restartVpnIfActive(vpnStatus, config, preferredProtocol, appRoutingSettings, splitTunnelingEnabled, dnsMode, routingSettings, pendingRouteKey, pendingRouteEndpoint, pendingVpnConfig, connectedRouteKey, connectedRouteEndpoint, context, vpnError, connectedAt)
}

fun indraAppApplyDnsMode(
    store: DeviceStore,
    dnsMode: MutableState<String>,
    vpnStatus: MutableState<VpnStatus>,
    config: MutableState<AppConfig?>,
    preferredProtocol: MutableState<String?>,
    appRoutingSettings: MutableState<AppRoutingSettings>,
    splitTunnelingEnabled: MutableState<Boolean>,
    routingSettings: MutableState<RoutingSettings>,
    pendingRouteKey: MutableState<String?>,
    pendingRouteEndpoint: MutableState<String?>,
    pendingVpnConfig: MutableState<String?>,
    connectedRouteKey: MutableState<String?>,
    connectedRouteEndpoint: MutableState<String?>,
    context: Context,
    vpnError: MutableState<String?>,
    connectedAt: MutableLongState,
    mode: String,
) {
    store.saveDnsMode(mode)
    dnsMode.value = store.dnsMode()
    restartVpnIfActive(vpnStatus, config, preferredProtocol, appRoutingSettings, splitTunnelingEnabled, dnsMode, routingSettings, pendingRouteKey, pendingRouteEndpoint, pendingVpnConfig, connectedRouteKey, connectedRouteEndpoint, context, vpnError, connectedAt)
}

fun indraAppApplyRoutingSettings(
    store: DeviceStore,
    routingSettings: MutableState<RoutingSettings>,
    vpnStatus: MutableState<VpnStatus>,
    config: MutableState<AppConfig?>,
    preferredProtocol: MutableState<String?>,
    appRoutingSettings: MutableState<AppRoutingSettings>,
    splitTunnelingEnabled: MutableState<Boolean>,
    dnsMode: MutableState<String>,
    pendingRouteKey: MutableState<String?>,
    pendingRouteEndpoint: MutableState<String?>,
    pendingVpnConfig: MutableState<String?>,
    connectedRouteKey: MutableState<String?>,
    connectedRouteEndpoint: MutableState<String?>,
    context: Context,
    vpnError: MutableState<String?>,
    connectedAt: MutableLongState,
    newSettings: RoutingSettings,
) {
    store.saveRoutingSettings(newSettings)
    routingSettings.value = store.routingSettings()
    restartVpnIfActive(vpnStatus, config, preferredProtocol, appRoutingSettings, splitTunnelingEnabled, dnsMode, routingSettings, pendingRouteKey, pendingRouteEndpoint, pendingVpnConfig, connectedRouteKey, connectedRouteEndpoint, context, vpnError, connectedAt)
}

fun indraAppApplyAppRoutingSettings(
    store: DeviceStore,
    appRoutingSettings: MutableState<AppRoutingSettings>,
    vpnStatus: MutableState<VpnStatus>,
    config: MutableState<AppConfig?>,
    preferredProtocol: MutableState<String?>,
    splitTunnelingEnabled: MutableState<Boolean>,
    dnsMode: MutableState<String>,
    routingSettings: MutableState<RoutingSettings>,
    pendingRouteKey: MutableState<String?>,
    pendingRouteEndpoint: MutableState<String?>,
    pendingVpnConfig: MutableState<String?>,
    connectedRouteKey: MutableState<String?>,
    connectedRouteEndpoint: MutableState<String?>,
    context: Context,
    vpnError: MutableState<String?>,
    connectedAt: MutableLongState,
    newSettings: AppRoutingSettings,
) {
    store.saveAppRoutingSettings(newSettings)
    appRoutingSettings.value = store.appRoutingSettings()
    restartVpnIfActive(vpnStatus, config, preferredProtocol, appRoutingSettings, splitTunnelingEnabled, dnsMode, routingSettings, pendingRouteKey, pendingRouteEndpoint, pendingVpnConfig, connectedRouteKey, connectedRouteEndpoint, context, vpnError, connectedAt)
}

/** A timed TCP connect to the route's host and port, in milliseconds. */
internal suspend fun measureRouteLatency(config: AppConfig, routeKey: String): Long =
    connectLatency(routeEndpoint(config.protocols[routeKey]?.uri ?: error("нет маршрута $routeKey")))

internal suspend fun connectLatency(endpoint: ProbeEndpoint): Long = withContext(Dispatchers.IO) {
    val started = System.nanoTime()
    Socket().use { it.connect(InetSocketAddress(endpoint.host, endpoint.port), 3_000) }
    (System.nanoTime() - started) / 1_000_000
}

internal fun checkPing(
    scope: CoroutineScope,
    config: MutableState<AppConfig?>,
    pingState: MutableState<PingUiState>,
    preferredProtocol: MutableState<String?>,
    appRoutingSettings: MutableState<AppRoutingSettings>,
) {
    val current = config.value ?: return
    val routeKey = SingBoxConfig.primaryProtocol(current, preferredProtocol.value, appRoutingSettings.value)?.first
    pingState.value = PingUiState("проверка…", "…")
    scope.launch {
        pingState.value = runCatching { measureRouteLatency(current, routeKey ?: error("нет маршрута")) }
            .fold({ PingUiState("сервер отвечает: $it мс", "$it мс") }, { PingUiState("не удалось проверить задержку", "!") })
    }
}

fun addRule(
    settings: RoutingSettings,
    onSettings: (RoutingSettings) -> Unit,
    domainDraft: MutableState<String>,
    notice: MutableState<String>,
    draftMode: MutableState<String>,
) {
    val domain = domainDraft.value.trim().lowercase()
    notice.value = when {
        domain.isBlank() -> "Введите домен"
        settings.rules.any { it.domain == domain } -> "Домен $domain уже в списке"
        else -> {
            onSettings(settings.copy(rules = settings.rules + DomainRouteRule(domain, RouteRuleModes.normalize(draftMode.value))))
            domainDraft.value = ""
            ""
        }
    }
}

/** The server's plan goes into the config and its cache, so a restart shows it too. */
private fun savePlan(store: DeviceStore, config: MutableState<AppConfig?>, plan: PlanInfo) {
    config.value?.copy(plan = plan)?.let {
        config.value = it
        store.saveCachedConfig(it)
    }
}

fun refreshDevices(
    store: DeviceStore,
    scope: CoroutineScope,
    devicesError: MutableState<String?>,
    devicesLoading: MutableState<Boolean>,
    api: AppApi,
    devices: MutableState<List<DeviceInfo>>,
    config: MutableState<AppConfig?>,
) {
    devicesLoading.value = true
    devicesError.value = null
    scope.launch {
        api.runCatching { devices(store.token().orEmpty()) }
            .onSuccess { payload ->
                devices.value = payload.devices
                savePlan(store, config, payload.plan)
            }
            .onFailure { devicesError.value = it.userMessage() }
        devicesLoading.value = false
    }
}

fun logoutDevice(
    store: DeviceStore,
    scope: CoroutineScope,
    devicesError: MutableState<String?>,
    api: AppApi,
    context: Context,
    vpnStatus: MutableState<VpnStatus>,
    vpnError: MutableState<String?>,
    connectedAt: MutableLongState,
    connectedRouteKey: MutableState<String?>,
    connectedRouteEndpoint: MutableState<String?>,
    pendingVpnConfig: MutableState<String?>,
    pendingRouteKey: MutableState<String?>,
    pendingRouteEndpoint: MutableState<String?>,
    code: MutableState<String>,
    restoringSession: MutableState<Boolean>,
    config: MutableState<AppConfig?>,
    devices: MutableState<List<DeviceInfo>>,
    pairingCode: MutableState<String?>,
    pairingExpiresAt: MutableState<String?>,
    pairingError: MutableState<String?>,
    error: MutableState<String?>,
    screen: MutableState<Screen>,
    previousScreen: MutableState<Screen>,
    device: DeviceInfo,
) {
    devicesError.value = null
    scope.launch {
        api.runCatching { logout(store.token().orEmpty(), device.deviceId) }
            .onSuccess {
                if (!device.thisDevice) {
                    devices.value = devices.value.filterNot { it.deviceId == device.deviceId }
                    return@onSuccess
                }
                stopVpnService(context, vpnStatus, vpnError, connectedAt, connectedRouteKey, connectedRouteEndpoint, pendingVpnConfig, pendingRouteKey, pendingRouteEndpoint)
                store.clear()
                code.value = ""
                restoringSession.value = false
                config.value = null
                devices.value = emptyList()
                pairingCode.value = null
                pairingExpiresAt.value = null
                pairingError.value = null
                error.value = null
                indraAppGo(screen, previousScreen, Screen.Welcome)
            }
            .onFailure { devicesError.value = it.userMessage() }
    }
}

fun indraAppCreatePairing(
    store: DeviceStore,
    scope: CoroutineScope,
    config: MutableState<AppConfig?>,
    devicesError: MutableState<String?>,
    pairingLoading: MutableState<Boolean>,
    pairingError: MutableState<String?>,
    api: AppApi,
    pairingCode: MutableState<String?>,
    pairingExpiresAt: MutableState<String?>,
    screen: MutableState<Screen>,
    previousScreen: MutableState<Screen>,
) {
    devicesError.value = null
    pairingError.value = null
    pairingCode.value = null
    pairingExpiresAt.value = null
    pairingLoading.value = true
    indraAppGo(screen, previousScreen, Screen.Pairing)
    scope.launch {
        api.runCatching { createPairing(store.token().orEmpty()) }
            .onSuccess {
                pairingCode.value = it.pairingCode
                pairingExpiresAt.value = it.expiresAt ?: "через ${it.ttlSeconds / 60} мин"
            }
            .onFailure { pairingError.value = it.userMessage() }
        pairingLoading.value = false
    }
}

fun indraAppRefreshPlan(
    store: DeviceStore,
    scope: CoroutineScope,
    planNotice: MutableState<String?>,
    planLoading: MutableState<Boolean>,
    api: AppApi,
    config: MutableState<AppConfig?>,
) {
    planLoading.value = true
    planNotice.value = null
    scope.launch {
        api.runCatching { plan(store.token().orEmpty()) }
            .onSuccess { plan ->
                savePlan(store, config, plan)
                planNotice.value = "Тариф обновлён"
            }
            .onFailure { planNotice.value = it.userMessage() }
        planLoading.value = false
    }
}

fun indraAppOpenTelegram(context: Context, error: MutableState<String?>) {
    try {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(SupportTelegramUrl)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        error.value = null
    } catch (e: ActivityNotFoundException) {
        error.value = "Не удалось открыть Telegram: нет приложения для ссылки"
    }
}
