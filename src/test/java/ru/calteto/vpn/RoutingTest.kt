/*
 * Checks that routing choices reach the tunnel configuration. outboundType and routeRules read the
 * JSON the service gave TunnelEngine, so each test connects or restarts, and runs the queued
 * service intents, before reading it. Covers route choice restarting a running VPN, DNS mode
 * persistence and restart only while connected, domain rules, per-app routing, and the split
 * tunnelling toggle.
 */
package ru.calteto.vpn

import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.onNodeWithTag
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import ru.calteto.vpn.data.AppRouteRule
import ru.calteto.vpn.data.DomainRouteRule
import ru.calteto.vpn.vpn.TunnelEngine

class RoutingTest : AppTest() {
    /**
     * The first outbound's type names the active route. The !! fails when no tunnel is running.
     */
    private fun outboundType() = TunnelEngine.config!!.getJSONArray("outbounds").getJSONObject(0).getString("type")

    private fun routeRules() = TunnelEngine.config!!.getJSONObject("route").getJSONArray("rules").toString()

    @Test
    fun choosingARouteRestartsTheRunningVpnOnIt() {
        activate()
        connect()
        click("Назад")
        click("Маршруты")
        // The latency failure text shows the route list has loaded before a row is tapped.
        await("не удалось проверить задержку")
        clickTag("vless")
        // Choosing a route while connected queues a new start, and running it switches the engine
        // config.
        runServices()
        assertEquals("vless", outboundType())
        click("Назад")
        click("Открыть подключение")
        assert(shows("Маршрут: vless"))
    }

    @Test
    fun dnsModeIsSavedAndRestartsOnlyARunningVpn() {
        activate()
        click("Настройки")
        click("DNS")
        click("FakeIP")
        await("FakeIP ✓")
        assertEquals("fakeip", store.dnsMode())
        // With the VPN off, no service intent is queued, so a DNS change does not restart
        // anything.
        assertNull(shadowOf(app).peekNextStartedService())
        scenario.close()
        launch()
        click("Настройки")
        click("DNS")
        assert(shows("FakeIP ✓"))
        click("Назад")
        click("Назад")
        connect()
        // FakeIP adds an "experimental" section. Switching to direct while running restarts the
        // tunnel without it.
        assertTrue(TunnelEngine.config!!.has("experimental"))
        click("Назад")
        click("Настройки")
        click("DNS")
        click("Напрямую")
        runServices()
        assertFalse(TunnelEngine.config!!.has("experimental"))
    }

    @Test
    fun domainRulesAreAddedWithNoticesAndRemoved() {
        activate()
        click("Настройки")
        click("Маршрутизация доменов")
        click("Добавить")
        await("Введите домен")
        // Surrounding spaces and capitals are dropped before saving, and a new rule defaults to
        // "direct". The same domain again is refused with a notice.
        input("Домен", " Example.COM ")
        click("Добавить")
        await("example.com")
        assertEquals(listOf(DomainRouteRule("example.com", "direct")), store.routingSettings().rules)
        input("Домен", "example.com")
        click("Добавить")
        await("Домен example.com уже в списке")
        clickTag("Российские сервисы напрямую")
        assertFalse(store.routingSettings().russianServicesDirect)
        // Tapping the rule's tag removes it. The store is polled until it is empty.
        clickTag("example.com")
        compose.waitUntil(5_000) { store.routingSettings().rules.isEmpty() }
    }

    @Test
    fun appRoutingListsInstalledAppsAndHidesSystemOnes() {
        fun install(name: String, flags: Int) = shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = name
            // Using the package name as the label lets the row be found by its text.
            applicationInfo = ApplicationInfo().apply { packageName = name; this.flags = flags; nonLocalizedLabel = name }
        })
        install("com.example.chat", 0)
        install("com.example.system", ApplicationInfo.FLAG_SYSTEM)
        activate()
        click("Настройки")
        click("Маршрутизация приложений")
        await("com.example.chat")
        // System apps stay hidden until the hide toggle is switched off.
        assertFalse(shows("com.example.system"))
        clickTag("Скрыть системные приложения")
        await("com.example.system")
        compose.onNodeWithTag("com.example.chat").assertIsOff()
        clickTag("com.example.chat")
        // The chat app's switch starts off. Turning it on, then enabling per-app routing, saves an
        // enabled rule for it.
        clickTag("Маршрутизация приложений")
        compose.waitForIdle()
        val settings = store.appRoutingSettings()
        assertTrue(settings.enabled)
        assertFalse(settings.excludeSystemApps)
        assertTrue(AppRouteRule("com.example.chat", true) in settings.rules)
    }

    @Test
    fun splitTunnellingSettingIsUsedByTheNextConfig() {
        activate()
        connect()
        // Split tunnelling is on by default and adds an ip_is_private rule. After turning it off,
        // the rule disappears on the next connect, because the setting is read when the config is
        // built.
        assertTrue(routeRules().contains("ip_is_private"))
        click("Отключить")
        runServices()
        click("Настройки")
        clickTag("Раздельное туннелирование")
        assertFalse(store.splitTunnelingEnabled())
        click("Назад")
        connect()
        assertFalse(routeRules().contains("ip_is_private"))
    }
}
