/*
 * Covers the connect flow end to end: swipe, permission answer, service start and status
 * broadcasts. It also tests the status receiver's state changes on their own, the route ping
 * against a local socket, and traffic counting from TrafficStats.
 */
package ru.calteto.vpn

import android.app.Activity
import android.content.Intent
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTrafficStats
import ru.calteto.vpn.vpn.IndraVpnService
import ru.calteto.vpn.vpn.TunnelEngine

class VpnTest : AppTest() {
    @Test
    fun swipeConnectsOnTheRouteAndDisconnectReturnsHome() {
        activate()
        connect()
        assert(shows("Маршрут: hysteria2"))
        assert(shows("Сервер: 127.0.0.1:18443"))
        assert(shows("Время: 00:00:0"))
        assertEquals("hysteria2", TunnelEngine.config!!.getJSONArray("outbounds").getJSONObject(0).getString("type"))
        click("Отключить")
        runServices()
        await("Проведите, чтобы подключиться")
        assertNull(TunnelEngine.config)
    }

    /**
     * Taps the slider, waits for the permission activity to be requested, then returns result to
     * it as if the user had answered.
     */
    private fun answerPermission(result: Int) {
        clickTag("slider")
        // onActivity runs on the main thread, so the flag is set inside the closure and read
        // afterwards.
        compose.waitUntil(5_000) { var asked = false; scenario.onActivity { asked = shadowOf(it).peekNextStartedActivityForResult() != null }; asked }
        scenario.onActivity { shadowOf(it).receiveResult(shadowOf(it).nextStartedActivityForResult.intent, result, null) }
    }

    @Test
    fun permissionDialogKeepsTheConfigPendingUntilGrantedOrRefused() {
        activate()
        // A refusal shows the no-permission error. A second swipe answered with OK starts the
        // service with the config.
        answerPermission(Activity.RESULT_CANCELED)
        await("Нет разрешения на VPN")
        answerPermission(Activity.RESULT_OK)
        runServices()
        await("VPN включён")
        assertNotNull(TunnelEngine.config)
    }

    @Test
    fun receiverMovesTheStateForEachStatus() {
        val status = mutableStateOf(VpnStatus.Idle)
        val error = mutableStateOf<String?>("old")
        val at = mutableLongStateOf(0L)
        val key = mutableStateOf<String?>(null)
        val endpoint = mutableStateOf<String?>(null)
        val screen = mutableStateOf(Screen.Connected)
        // The receiver writes straight into these holders. Starting clears the old error and sets
        // the key. Running stores connectedAt. Error without EXTRA_ERROR uses a default message,
        // clears the key and sends Connected back to Home. Stopped sets Idle and leaves the screen
        // alone.
        val receiver = VpnStatusReceiver(status, error, at, key, endpoint, screen)
        fun send(value: String, extra: Intent.() -> Unit = {}) =
            receiver.onReceive(app, Intent(IndraVpnService.ACTION_STATUS).putExtra(IndraVpnService.EXTRA_STATUS, value).apply(extra))
        send("starting") { putExtra(IndraVpnService.EXTRA_ROUTE_KEY, "vless") }
        assertEquals(listOf(VpnStatus.Starting, null, "vless"), listOf(status.value, error.value, key.value))
        send("running") { putExtra(IndraVpnService.EXTRA_CONNECTED_AT, 42L) }
        assertEquals(listOf(VpnStatus.Running, 42L, "vless"), listOf(status.value, at.longValue, key.value))
        send("error")
        assertEquals(listOf(VpnStatus.Error, "VPN не запустился", null, Screen.Home), listOf(status.value, error.value, key.value, screen.value))
        screen.value = Screen.Settings
        send("stopped")
        assertEquals(listOf(VpnStatus.Idle, Screen.Settings), listOf(status.value, screen.value))
    }

    @Test
    fun pingMeasuresTheRouteOrSaysItFailed() {
        activate()
        clickTag("Пинг")
        await("не удалось проверить задержку")
        // The first ping fails because nothing listens on 18443. While the ServerSocket is bound
        // there, the ping gets through, and use closes it afterwards.
        ServerSocket(18443).use {
            clickTag("Пинг")
            await("сервер отвечает:")
        }
    }

    @Test
    fun trafficShowsRatesWhileConnectedAndAddsTheSessionToTheTotal() {
        // Baseline 1,000 bytes each way. Later readings add 3,072 received and 1,024 sent, shown
        // as 3.0 and 1.0 KB/s. The session is 3 + 1 = 4.0 KB, and disconnecting adds 4,096 bytes
        // to the stored total.
        ShadowTrafficStats.setTotalRxBytes(1_000)
        ShadowTrafficStats.setTotalTxBytes(1_000)
        activate()
        connect()
        click("Назад")
        ShadowTrafficStats.setTotalRxBytes(1_000 + 3 * 1024)
        ShadowTrafficStats.setTotalTxBytes(1_000 + 1024)
        await("Приём: 3.0 КБ/с, отдача: 1.0 КБ/с")
        assert(shows("За сессию: 4.0 КБ"))
        click("Открыть подключение")
        click("Отключить")
        runServices()
        assertEquals(4096L, store.totalTrafficBytes())
        click("Настройки")
        click("Трафик")
        await("Всего через VPN: 4.0 КБ")
    }
}
