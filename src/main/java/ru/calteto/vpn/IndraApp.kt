/*
 * Hosts the whole app as one composable: it creates every state holder once with remember, builds
 * handler objects that capture those holders, and draws the page that the current screen value
 * selects. The token, cached config and saved settings are read from DeviceStore on first
 * composition, and the handlers write changes both to the store and to the holders. A broadcast
 * receiver feeds VPN status back into the shared states, and a launched effect counts traffic
 * while the VPN runs. Connecting goes through the system VPN permission dialog when one is needed,
 * and the tunnel waits in the pending fields across that round trip.
 */
package ru.calteto.vpn

import android.app.Activity
import android.content.Context
import android.content.IntentFilter
import android.net.VpnService
import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ru.calteto.vpn.data.AppApi
import ru.calteto.vpn.data.AppConfig
import ru.calteto.vpn.data.AppRouteModes
import ru.calteto.vpn.data.AppRouteRule
import ru.calteto.vpn.data.DeviceInfo
import ru.calteto.vpn.data.DeviceStore
import ru.calteto.vpn.data.DnsModes
import ru.calteto.vpn.data.RouteRuleModes
import ru.calteto.vpn.vpn.IndraVpnService
import ru.calteto.vpn.vpn.SingBoxConfig

/** The app: every state the callbacks share, and the screen that `screen` names. */
@Composable
fun IndraApp() {
    val context = LocalContext.current
    // remember keeps a single store and API client across recompositions of this composable.
    val store = remember { DeviceStore(context) }
    val api = remember { AppApi() }
    val scope = rememberCoroutineScope()
    val cachedConfig = remember { store.cachedConfig() }
    // A saved session needs both a token and a cached config; if either is missing, the app opens
    // on Welcome.
    val signedIn = remember { store.token() != null && cachedConfig != null }
    val screen = remember { mutableStateOf(if (signedIn) Screen.Home else Screen.Welcome) }
    // Starts equal to the first screen, so there is a value to go back to before any navigation.
    val previousScreen = remember { mutableStateOf(screen.value) }
    val restoringSession = remember { mutableStateOf(signedIn) }
    val config = remember { mutableStateOf<AppConfig?>(cachedConfig) }
    val code = remember { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }
    val vpnStatus = remember { mutableStateOf(VpnStatus.Idle) }
    val vpnError = remember { mutableStateOf<String?>(null) }
    val connectedAt = remember { mutableLongStateOf(0L) }
    val connectedRouteKey = remember { mutableStateOf<String?>(null) }
    val connectedRouteEndpoint = remember { mutableStateOf<String?>(null) }
    val pendingVpnConfig = remember { mutableStateOf<String?>(null) }
    val pendingRouteKey = remember { mutableStateOf<String?>(null) }
    val pendingRouteEndpoint = remember { mutableStateOf<String?>(null) }
    // These five settings are read from the store only on first composition; later changes go
    // through handlers that also save them.
    val preferredProtocol = remember { mutableStateOf(store.preferredProtocol()) }
    val splitTunnelingEnabled = remember { mutableStateOf(store.splitTunnelingEnabled()) }
    val dnsMode = remember { mutableStateOf(store.dnsMode()) }
    val routingSettings = remember { mutableStateOf(store.routingSettings()) }
    val appRoutingSettings = remember { mutableStateOf(store.appRoutingSettings()) }
    val pingState = remember { mutableStateOf(PingUiState()) }
    val devices = remember { mutableStateOf(emptyList<DeviceInfo>()) }
    val devicesLoading = remember { mutableStateOf(false) }
    val devicesError = remember { mutableStateOf<String?>(null) }
    val pairingCode = remember { mutableStateOf<String?>(null) }
    val pairingExpiresAt = remember { mutableStateOf<String?>(null) }
    val pairingError = remember { mutableStateOf<String?>(null) }
    val pairingLoading = remember { mutableStateOf(false) }
    val planNotice = remember { mutableStateOf<String?>(null) }
    val planLoading = remember { mutableStateOf(false) }
    val speedState = remember { mutableStateOf(SpeedTestUiState()) }
    val diagnostics = remember { mutableStateOf(DiagnosticsUiState()) }
    val traffic = remember { mutableStateOf(HomeTraffic()) }
    // The lifetime total survives restarts; it grows only when a VPN session ends.
    val totalTraffic = remember { mutableLongStateOf(store.totalTrafficBytes()) }
    val domainDraft = remember { mutableStateOf("") }
    val draftMode = remember { mutableStateOf(RouteRuleModes.Direct) }
    val notice = remember { mutableStateOf("") }

    // The handlers are rebuilt on each recomposition but hold the state holders, not their values,
    // so each call reads the current values.
    val go = GoScreenHandler39(screen, previousScreen)
    val back = GoToPreviousScreenAction(screen, previousScreen)
    val stop = StopVpnServiceReference(context, vpnStatus, vpnError, connectedAt, connectedRouteKey, connectedRouteEndpoint, pendingVpnConfig, pendingRouteKey, pendingRouteEndpoint)
    val ping = CheckPingAction(scope, config, pingState, preferredProtocol, appRoutingSettings)
    val telegram = OpenTelegramHandler(context, error)
    val applyRouting = ApplyRoutingSettingsHandler(store, routingSettings, vpnStatus, config, preferredProtocol, appRoutingSettings, splitTunnelingEnabled, dnsMode, pendingRouteKey, pendingRouteEndpoint, pendingVpnConfig, connectedRouteKey, connectedRouteEndpoint, context, vpnError, connectedAt)
    val applyApps = ApplyAppRoutingSettingsHandler(store, appRoutingSettings, vpnStatus, config, preferredProtocol, splitTunnelingEnabled, dnsMode, routingSettings, pendingRouteKey, pendingRouteEndpoint, pendingVpnConfig, connectedRouteKey, connectedRouteEndpoint, context, vpnError, connectedAt)

    // Keyed on the context: the receiver is registered once, and it is registered again only if
    // the context changes.
    DisposableEffect(context) {
        val receiver = VpnStatusReceiver(vpnStatus, vpnError, connectedAt, connectedRouteKey, connectedRouteEndpoint, screen)
        val filter = IntentFilter(IndraVpnService.ACTION_STATUS)
        // The flag argument exists from API 33; RECEIVER_NOT_EXPORTED keeps broadcasts from other
        // apps out of this receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            context.registerReceiver(receiver, filter)
        }
        // This is the effect's result, which Compose runs on dispose to unregister the receiver.
        UnregisterReceiverEffect(this, context, receiver)
    }

    // While the VPN runs: per-second rates and session bytes; the session is added to the total.
    val running = vpnStatus.value == VpnStatus.Running
    // Keyed on running: when the VPN stops, this coroutine is cancelled, delay throws, and the
    // finally block records the session.
    LaunchedEffect(running) {
        // Returning here skips the try, so no session total is added when the VPN is not running.
        if (!running) return@LaunchedEffect
        val start = trafficCounters()
        var last = start
        try {
            while (true) {
                delay(1_000)
                val now = trafficCounters()
                // If received bytes go from 10,000 to 35,000 in one tick, the download rate is
                // 25,000; the third value is everything moved since start.
                traffic.value = HomeTraffic(now.first - last.first, now.second - last.second, now.first + now.second - start.first - start.second)
                last = now
            }
        } finally {
            val end = trafficCounters()
            // The coercion stops counters that read lower than at start from taking anything off
            // the saved total.
            totalTraffic.longValue += (end.first + end.second - start.first - start.second).coerceAtLeast(0L)
            store.saveTotalTrafficBytes(totalTraffic.longValue)
            // Clears the rates and session bytes shown on Home and Connected once the session
            // ends.
            traffic.value = HomeTraffic()
        }
    }

    // The pending values are cleared before the result is checked, so they never outlive one
    // permission round trip; all three must be present and the result must be OK.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val json = pendingVpnConfig.value
        val routeKey = pendingRouteKey.value
        val routeEndpoint = pendingRouteEndpoint.value
        pendingVpnConfig.value = null
        pendingRouteKey.value = null
        pendingRouteEndpoint.value = null
        if (result.resultCode == Activity.RESULT_OK && json != null && routeKey != null && routeEndpoint != null) {
            startVpnService(context, Triple(json, routeKey, routeEndpoint), vpnStatus, vpnError, connectedRouteKey, connectedRouteEndpoint)
            go(Screen.Connected)
        } else {
            vpnError.value = "Нет разрешения на VPN"
        }
    }
    // buildTunnel yields the config JSON, the route key and the endpoint, or null when no route
    // can be built; prepare returns an intent only when the user must still grant VPN access.
    val connect = {
        val tunnel = buildTunnel(config.value, preferredProtocol.value, splitTunnelingEnabled.value, dnsMode.value, routingSettings.value, appRoutingSettings.value)
        val request = if (tunnel == null) null else VpnService.prepare(context)
        when {
            tunnel == null -> vpnError.value = "Нет доступного маршрута"
            // The tunnel is parked in the pending fields because the permission result arrives
            // later, in the launcher callback above.
            request != null -> {
                pendingVpnConfig.value = tunnel.first
                pendingRouteKey.value = tunnel.second
                pendingRouteEndpoint.value = tunnel.third
                permission.launch(request)
            }
            else -> {
                // Permission is already granted, so the service starts straight away.
                startVpnService(context, tunnel, vpnStatus, vpnError, connectedRouteKey, connectedRouteEndpoint)
                go(Screen.Connected)
            }
        }
    }

    // The back key and the back action are active only on screens that have a parent; onBack is
    // null on the others.
    val parent = screen.value.parent
    BackHandler(enabled = parent != null) { parent?.let(back) }
    val onBack = parent?.let { { back(it) } }
    val current = screen.value
    when (current) {
        Screen.Welcome -> Page(current.title, onBack) {
            Text("Активируйте приложение кодом от сервиса VPN")
            Button(onClick = { go(Screen.Code) }) { Text("Ввести код") }
        }
        Screen.Code -> Page(current.title, onBack) {
            OutlinedTextField(code.value, { code.value = it }, label = { Text("Код") }, singleLine = true)
            error.value?.let { ErrorText(it) }
            Button(onClick = {
                val normalized = code.value.trim().uppercase()
                if (normalized.isEmpty()) {
                    error.value = "Введите код активации"
                } else {
                    error.value = null
                    // The screen switches to Checking before the request starts; activateCode gets
                    // the screen holders so it can move on once it finishes.
                    go(Screen.Checking)
                    scope.launch { activateCode(api, normalized, store, restoringSession, config, screen, previousScreen, error) }
                }
            }) { Text("Активировать") }
        }
        Screen.Checking -> Page(current.title, onBack) { Text("Проверяем код…") }
        Screen.Home -> Page(current.title, onBack) {
            config.value?.plan?.let { Text("Тариф: ${it.name}, устройств ${it.usedDevices} из ${it.maxDevices}") }
            Text(vpnStatus.value.label)
            vpnError.value?.let { ErrorText(it) }
            // Starting counts as active too, so the connect slider is not offered while a start is
            // in progress.
            if (vpnStatus.value == VpnStatus.Starting || running) {
                Button(onClick = { go(Screen.Connected) }) { Text("Открыть подключение") }
                TrafficText(traffic.value)
            } else {
                // key drops the slider's remembered state whenever the error changes, so a failed
                // attempt leaves a reset slider.
                key(vpnError.value) { ConnectSlider(connect) }
            }
            Line("Пинг", pingState.value.subtitle, pingState.value.trailing, ping)
            listOf(Screen.Routes, Screen.Devices, Screen.Plan, Screen.Settings).forEach { NavButton(it, go) }
        }
        Screen.Connected -> Page(current.title, onBack) {
            Text("Маршрут: ${connectedRouteKey.value ?: "—"}")
            Text("Сервер: ${connectedRouteEndpoint.value ?: "—"}")
            Text(vpnStatus.value.label)
            Elapsed(connectedAt.longValue)
            Line("Пинг", pingState.value.subtitle, pingState.value.trailing, ping)
            TrafficText(traffic.value)
            Button(onClick = stop) { Text("Отключить") }
        }
        Screen.Routes -> Page(current.title, onBack) {
            val select = ApplyPreferredProtocolAction(store, preferredProtocol, vpnStatus, config, appRoutingSettings, splitTunnelingEnabled, dnsMode, routingSettings, pendingRouteKey, pendingRouteEndpoint, pendingVpnConfig, connectedRouteKey, connectedRouteEndpoint, context, vpnError, connectedAt)
            // The leading null stands for automatic choice; after it come only the protocols that
            // are enabled in the config.
            val routes = listOf<String?>(null) + config.value?.protocols.orEmpty().filterValues { it.enabled }.keys
            routes.forEach { routeKey -> RouteRow(routeKey ?: "Автоматически", routeKey, preferredProtocol.value == routeKey, config.value) { select(routeKey) } }
        }
        Screen.Dns -> Page(current.title, onBack) {
            val apply = ApplyDnsModeCallableReference(store, dnsMode, vpnStatus, config, preferredProtocol, appRoutingSettings, splitTunnelingEnabled, routingSettings, pendingRouteKey, pendingRouteEndpoint, pendingVpnConfig, connectedRouteKey, connectedRouteEndpoint, context, vpnError, connectedAt)
            // The tick marks the mode that equals the saved dnsMode; applying a mode goes through
            // the callable reference built just above.
            listOf(DnsModes.Proxy to "Через VPN", DnsModes.FakeIp to "FakeIP", DnsModes.Direct to "Напрямую").forEach { (mode, label) ->
                Button(onClick = { apply(mode) }) { Text(if (dnsMode.value == mode) "$label ✓" else label) }
            }
        }
        Screen.Settings -> Page(current.title, onBack) {
            // The store is written before the state, so the saved value and the shown value stay
            // in step.
            Toggle("Раздельное туннелирование", splitTunnelingEnabled.value) {
                store.saveSplitTunnelingEnabled(it)
                splitTunnelingEnabled.value = it
            }
            listOf(
                Screen.Dns, Screen.SettingsRouting, Screen.SettingsAppRouting, Screen.SettingsSpeed,
                Screen.SettingsDiagnostics, Screen.SettingsTraffic, Screen.SettingsHelp, Screen.SettingsAbout
            ).forEach { NavButton(it, go) }
        }
        Screen.SettingsRouting -> Page(current.title, onBack) {
            val settings = routingSettings.value
            // Every change builds a copy of the current settings and passes the whole copy to
            // applyRouting.
            Toggle("Российские сервисы напрямую", settings.russianServicesDirect) { applyRouting(settings.copy(russianServicesDirect = it)) }
            settings.rules.forEach { rule ->
                Line(rule.domain, if (rule.mode == RouteRuleModes.Direct) "напрямую" else "через VPN", "Удалить") {
                    // List minus an element removes the first rule equal to it.
                    applyRouting(settings.copy(rules = settings.rules - rule))
                }
            }
            OutlinedTextField(domainDraft.value, { domainDraft.value = it }, label = { Text("Домен") }, singleLine = true)
            Button(onClick = { draftMode.value = if (draftMode.value == RouteRuleModes.Direct) RouteRuleModes.Proxy else RouteRuleModes.Direct }) {
                Text(if (draftMode.value == RouteRuleModes.Direct) "Режим: напрямую" else "Режим: через VPN")
            }
            // The handler captures this composition's settings and holders; a newer value
            // recomposes the page and builds a new handler.
            Button(onClick = AddRuleReference(settings, applyRouting, domainDraft, notice, draftMode)) { Text("Добавить") }
            if (notice.value.isNotEmpty()) Text(notice.value)
        }
        Screen.SettingsAppRouting -> Page(current.title, onBack) {
            val settings = appRoutingSettings.value
            val selectedProxy = settings.mode == AppRouteModes.SelectedProxy
            Toggle("Маршрутизация приложений", settings.enabled) { applyApps(settings.copy(enabled = it)) }
            Button(onClick = { applyApps(settings.copy(mode = if (selectedProxy) AppRouteModes.AllExceptSelected else AppRouteModes.SelectedProxy)) }) {
                Text(if (selectedProxy) "Режим: только выбранные через VPN" else "Режим: все, кроме выбранных")
            }
            Toggle("Скрыть системные приложения", settings.excludeSystemApps) { applyApps(settings.copy(excludeSystemApps = it)) }
            // The app list is read once while this page stays composed; leaving the page and
            // coming back reads it again.
            val apps = remember { installedApps(context) }
            // A row is checked when an enabled rule names its package; toggling it drops every
            // rule for that package and appends one new rule.
            apps.filter { !settings.excludeSystemApps || !it.isSystem }.forEach { app ->
                AppRow(app, settings.rules.any { it.packageName == app.packageName && it.enabled }) { on ->
                    applyApps(settings.copy(rules = settings.rules.filterNot { it.packageName == app.packageName } + AppRouteRule(app.packageName, on)))
                }
            }
        }
        Screen.Devices -> Page(current.title, onBack) {
            val refresh = RefreshDevicesAction(store, scope, devicesError, devicesLoading, api, devices, config)
            val logout = LogoutDeviceAction(store, scope, devicesError, api, context, vpnStatus, vpnError, connectedAt, connectedRouteKey, connectedRouteEndpoint, pendingVpnConfig, pendingRouteKey, pendingRouteEndpoint, code, restoringSession, config, devices, pairingCode, pairingExpiresAt, pairingError, error, screen, previousScreen)
            // Unit as the key makes the refresh run once each time the Devices page enters
            // composition.
            LaunchedEffect(Unit) { refresh() }
            if (devicesLoading.value) Text("Загрузка…")
            devicesError.value?.let { ErrorText(it) }
            devices.value.forEach { device ->
                Line(if (device.thisDevice) "${device.deviceName} (это устройство)" else device.deviceName, device.status, "Выйти") { logout(device) }
            }
            Button(onClick = refresh) { Text("Обновить") }
            Button(onClick = CreatePairingReference(store, scope, config, devicesError, pairingLoading, pairingError, api, pairingCode, pairingExpiresAt, screen, previousScreen)) {
                Text("Добавить устройство")
            }
        }
        Screen.Pairing -> Page(current.title, onBack) {
            if (pairingLoading.value) Text("Получаем код…")
            pairingCode.value?.let {
                Text("Код: $it", style = MaterialTheme.typography.headlineMedium)
                Text("Действует до: ${pairingExpiresAt.value ?: "—"}")
                Text("Введите этот код на другом устройстве")
            }
            pairingError.value?.let { ErrorText(it) }
        }
        Screen.Plan -> Page(current.title, onBack) {
            val refreshPlan = RefreshPlanCallableReference(store, scope, planNotice, planLoading, api, config)
            config.value?.plan?.let {
                Text("Тариф: ${it.name}")
                Text("Устройства: ${it.usedDevices} из ${it.maxDevices}")
                Text("Действует до: ${it.expiresAt ?: "бессрочно"}")
                Text("Статус: ${it.status}")
            }
            // Disabled while a refresh is loading, so only one plan request runs at a time.
            Button(enabled = !planLoading.value, onClick = { refreshPlan() }) { Text("Обновить") }
            planNotice.value?.let { Text(it) }
            Button(onClick = telegram) { Text("Написать в Telegram") }
            error.value?.let { ErrorText(it) }
        }
        Screen.SettingsSpeed -> Page(current.title, onBack) {
            val speed = speedState.value
            // The token is read when the page is composed, not when the button is pressed.
            Button(enabled = !speed.checking, onClick = speedTestRunCheck(scope, speedState, store.token().orEmpty())) { Text("Проверить скорость") }
            if (speed.checking) Text("Проверка…")
            speed.result?.let {
                Text(String.format(Locale.US, "Загрузка: %.1f Мбит/с", it.downloadMbps))
                Text(String.format(Locale.US, "Отдача: %.1f Мбит/с", it.uploadMbps))
                Text("Задержка: ${it.latencyMs} мс")
            }
            speed.error?.let { ErrorText(it) }
        }
        Screen.SettingsDiagnostics -> Page(current.title, onBack) {
            val state = diagnostics.value
            // The route is worked out at press time from the current config and settings; with no
            // config, route is null and both route probes fail.
            Button(enabled = !state.checking, onClick = {
                val route = config.value?.let { SingBoxConfig.primaryProtocol(it, preferredProtocol.value, appRoutingSettings.value) }?.second?.uri
                runDiagnostics(scope, diagnostics, api, store.token().orEmpty(), route?.let(::routeEndpoint), running, dnsMode.value)
            }) { Text("Запустить проверку") }
            if (state.checking) Text("Проверка…")
            listOf(
                "IPv4" to state.ipv4, "DNS" to state.dns, "Прямое соединение" to state.direct, "DNS через VPN" to state.proxyDns,
                "Соединение с VPN" to state.proxyConnection, "Трафик через VPN" to state.proxyTraffic, "FakeIP" to state.fakeIp
            ).forEach { (name, value) -> Line(name, value.subtitle, value.trailing) }
        }
        Screen.SettingsTraffic -> Page(current.title, onBack) {
            // The total grows only when a session ends, so the current session is shown on its own
            // line below.
            Text("Всего через VPN: ${formatBytes(totalTraffic.longValue)}")
            if (running) Text("Текущая сессия: ${formatBytes(traffic.value.sessionBytes)}")
        }
        Screen.SettingsHelp -> Page(current.title, onBack) {
            Text("Поддержка отвечает в Telegram")
            Button(onClick = telegram) { Text("Написать в Telegram") }
            error.value?.let { ErrorText(it) }
        }
        Screen.SettingsAbout -> Page(current.title, onBack) {
            Text("Версия: ${BuildConfig.VERSION_NAME}")
            // remember reads the device ID once for as long as this page stays composed.
            Text("ID устройства: ${remember { store.deviceId() }}")
        }
    }
}
