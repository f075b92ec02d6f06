/*
 * Runs the speed test and the diagnostics, and formats byte counts for display. runCheck and
 * runDiagnostics each set a checking flag at once, then launch on the caller's scope and write a
 * single new state object holding every result. Each diagnostic row goes through probe, which
 * turns any thrown error into a failed row instead of ending the run. Host lookups go through
 * resolve, which moves the blocking call onto the IO dispatcher.
 */
package ru.calteto.vpn

import android.net.TrafficStats
import androidx.compose.runtime.MutableState
import java.net.Inet4Address
import java.net.InetAddress
import java.net.URI
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.calteto.vpn.data.AppApi
import ru.calteto.vpn.data.DnsModes

/** Megabits per second: 1,250,000 bytes in 1,000 ms is 10. */
internal fun SpeedProbe.mbps(): Double = bytes * 8.0 / 1000.0 / elapsedMs.coerceAtLeast(1)

/** Latency, then a download and an upload through the API server. */
internal fun runCheck(scope: CoroutineScope, speedState: MutableState<SpeedTestUiState>, token: String) {
    // The result written later is built fresh rather than copied from this value, so this checking
    // flag is not carried into it.
    speedState.value = SpeedTestUiState(checking = true)
    scope.launch {
        val api = AppApi()
        speedState.value = runCatching {
            // A zero-byte download carries no payload, so its elapsed time serves as the latency
            // figure.
            val latency = api.download(token, 0).elapsedMs
            // At these sizes, 4,000,000 bytes in 800 ms gives 4,000,000 × 8 / 1000 / 800 = 40 by
            // mbps().
            val download = api.download(token, 4_000_000)
            val upload = api.upload(token, 2_000_000)
            SpeedTestResult(download.mbps(), upload.mbps(), latency)
        }.fold({ SpeedTestUiState(result = it) }, { SpeedTestUiState(error = it.userMessage()) })
    }
}

/**
 * The seven checks, each from a probe of this app's own hosts: the API server, the route's endpoint,
 * the VPN state and the DNS mode. A failing probe shows as failed.
 */
internal fun runDiagnostics(
    scope: CoroutineScope,
    state: MutableState<DiagnosticsUiState>,
    api: AppApi,
    token: String,
    route: ProbeEndpoint?,
    vpnRunning: Boolean,
    dnsMode: String,
) {
    // copy keeps the previous rows on screen while the new run is in progress.
    state.value = state.value.copy(checking = true)
    scope.launch {
        val url = URI(api.baseUrl)
        // URI.port is -1 when the URL has none, so a URL without a port falls back to 443 for
        // https and 80 for any other scheme.
        val apiEndpoint = ProbeEndpoint(url.host, if (url.port > 0) url.port else if (url.scheme == "https") 443 else 80)
        // A lambda, so a missing route fails only the two probes that call it, inside probe, and
        // not the whole run.
        val routeTarget = { route ?: error("нет маршрута") }
        state.value = DiagnosticsUiState(
            ipv4 = probe {
                // Only the first IPv4 address counts; a host that resolves to IPv6 alone fails
                // this row.
                val address = resolve(apiEndpoint.host).filterIsInstance<Inet4Address>().firstOrNull() ?: error("нет IPv4-адреса")
                "IPv4: ${address.hostAddress}" to "ок"
            },
            dns = probe {
                // The measured time includes the switch to the IO dispatcher as well as the
                // lookup.
                val started = System.nanoTime()
                resolve(apiEndpoint.host)
                val ms = (System.nanoTime() - started) / 1_000_000
                "${apiEndpoint.host} найден за $ms мс" to "ок"
            },
            direct = probe { connectLatency(apiEndpoint).let { "сервер API отвечает: $it мс" to "$it мс" } },
            proxyDns = probe { "адрес маршрута: ${resolve(routeTarget().host).first().hostAddress}" to "ок" },
            proxyConnection = probe { connectLatency(routeTarget()).let { "сервер VPN отвечает: $it мс" to "$it мс" } },
            proxyTraffic = probe {
                // check throws with this message, and probe shows it as the row's error.
                check(vpnRunning) { "VPN не подключён" }
                val sample = api.download(token, 100_000)
                "получено ${formatBytes(sample.bytes)} за ${sample.elapsedMs} мс" to "ок"
            },
            fakeIp = probe {
                check(dnsMode == DnsModes.FakeIp) { "выключен, режим DNS: $dnsMode" }
                "включён" to "ок"
            },
        )
    }
}

/**
 * getAllByName blocks and throws when the name cannot be resolved; inside probe that becomes a
 * failed row.
 */
private suspend fun resolve(host: String): List<InetAddress> = withContext(Dispatchers.IO) { InetAddress.getAllByName(host).toList() }

/**
 * On success the pair becomes subtitle and trailing text; on failure the row shows the message, or
 * the exception's class name when there is none, with a cross.
 */
private suspend fun probe(block: suspend () -> Pair<String, String>): DiagnosticValue =
    runCatching { block() }.fold(
        { DiagnosticValue(it.first, it.second) },
        { DiagnosticValue("ошибка: ${it.message ?: it.javaClass.simpleName}", "✕") }
    )

/** The device's received and sent bytes; an unsupported counter reads as 0. */
internal fun trafficCounters(): Pair<Long, Long> =
    TrafficStats.getTotalRxBytes().coerceAtLeast(0L) to TrafficStats.getTotalTxBytes().coerceAtLeast(0L)

/**
 * Divides by 1024 until the value is below 1024 or the unit is ТБ; 1536 gives "1.5 КБ", while 500
 * stays "500 Б" as a whole number, and Locale.US keeps the decimal point a dot.
 */
internal fun formatBytes(bytes: Long): String {
    val units = listOf("Б", "КБ", "МБ", "ГБ", "ТБ")
    var value = bytes.toDouble()
    var unit = 0
    while (value >= 1024 && unit < units.lastIndex) {
        value /= 1024
        unit++
    }
    return if (unit == 0) "$bytes Б" else String.format(Locale.US, "%.1f %s", value, units[unit])
}
