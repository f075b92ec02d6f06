/*
 * Drives the account screens through the UI: device list, remote logout, pairing codes, the device
 * limit, plan refresh, API errors, the Telegram link and About. Alongside the UI, it calls AppApi
 * directly against the same test server to add or remove server-side state. Each test starts from
 * a fresh server loaded from accounts.json by AppTest, so activations made in one test do not
 * carry into another.
 */
package ru.calteto.vpn

import android.content.Intent
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import ru.calteto.vpn.data.ApiException
import ru.calteto.vpn.data.AppApi
import ru.calteto.vpn.vpn.TunnelEngine

class AccountTest : AppTest() {
    private val api get() = AppApi(stub.url)

    @Test
    fun devicesListsTheAccountAndLogsAnotherDeviceOut() {
        activate()
        // A second activation of the same code from tablet-1 raises the account's used devices to
        // 2. Tapping that row logs it out, leaving 1 device on the server.
        runBlocking { api.activate("DEMO-2026", "tablet-1", "Планшет") }
        click("Устройства")
        await("Планшет")
        assertEquals(2, store.cachedConfig()!!.plan.usedDevices)
        clickTag("Планшет")
        compose.waitUntil(5_000) { !shows("Планшет") }
        assertEquals(1, runBlocking { api.devices(store.token()!!) }.devices.size)
    }

    @Test
    fun loggingThisDeviceOutStopsTheVpnAndOpensWelcome() {
        activate()
        connect()
        click("Назад")
        click("Устройства")
        await("(это устройство)")
        // single() fails if more than one node contains the marker text.
        clickTag(compose.onAllNodesWithTextList("(это устройство)").single())
        await("Ввести код")
        runServices()
        assertNull(store.token())
        assertNull(TunnelEngine.config)
    }

    @Test
    fun pairingCodeActivatesASecondDeviceOnce() {
        activate()
        click("Устройства")
        await("(это устройство)")
        click("Добавить устройство")
        await("Код: ")
        // The code is read off the screen by stripping its prefix. The first activation returns
        // the plan, and a reuse throws ApiException with the server's message, so a code works
        // once.
        val code = compose.onAllNodesWithTextList("Код: ").single().removePrefix("Код: ")
        assert(shows("Действует до: "))
        assertEquals("Премиум", runBlocking { api.activate(code, "phone-2", "Телефон") }.plan.name)
        val reused = runCatching { runBlocking { api.activate(code, "phone-3", "Телефон") } }.exceptionOrNull()
        assertEquals("Код не найден или больше не действует", (reused as ApiException).message)
    }

    @Test
    fun deviceLimitRefusesActivationWithTheServersMessage() {
        // Activating tablet-1 first fills SOLO-1's limit. The lowercase entry then gets the limit
        // message rather than not-found.
        runBlocking { api.activate("SOLO-1", "tablet-1", "Планшет") }
        launch()
        click("Ввести код")
        input("Код", "solo-1")
        click("Активировать")
        await("Достигнут предел устройств по тарифу")
    }

    @Test
    fun planRefreshesFromTheServerWithANotice() {
        activate()
        click("Тариф")
        assert(shows("Устройства: 1 из 3"))
        runBlocking { api.activate("DEMO-2026", "tablet-1", "Планшет") }
        // The count moves from 1 of 3 to 2 of 3 only after Refresh, and the cached config follows.
        click("Обновить")
        await("Тариф обновлён")
        assert(shows("Устройства: 2 из 3"))
        assertEquals(2, store.cachedConfig()!!.plan.usedDevices)
    }

    @Test
    fun apiErrorReachesTheScreen() {
        activate()
        // Logging this session out on the server makes the next devices request fail, and its
        // message is shown.
        runBlocking { api.logout(store.token()!!, store.deviceId()) }
        click("Устройства")
        await("Сессия устарела: активируйте приложение снова")
    }

    @Test
    fun telegramOpensTheSupportChatOrShowsTheError() {
        activate()
        click("Тариф")
        click("Написать в Telegram")
        // The first tap is recorded as an ACTION_VIEW start. checkActivities(true) then makes
        // unresolvable intents throw, so the second tap shows the error.
        assertEquals(Intent.ACTION_VIEW, shadowOf(app).nextStartedActivity.action)
        shadowOf(app).checkActivities(true)
        click("Назад")
        click("Настройки")
        click("Помощь")
        click("Написать в Telegram")
        await("Не удалось открыть Telegram")
    }

    @Test
    fun aboutShowsTheVersionAndDeviceId() {
        activate()
        click("Настройки")
        click("О приложении")
        assert(shows("Версия: ${BuildConfig.VERSION_NAME}"))
        assert(shows("ID устройства: ${store.deviceId()}"))
        assertFalse(store.deviceId().isBlank())
    }
}
