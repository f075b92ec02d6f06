/*
 * Covers activation. A good code reaches Home and saves a token, so the next launch opens Home
 * directly. A refused or blank code stays on the code screen. Every screen can be opened from its
 * parent and left with Back.
 */
package ru.calteto.vpn

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Test

class ActivationTest : AppTest() {
    @Test
    fun codeActivatesToHomeAndTheSessionOpensHomeNextStart() {
        activate()
        assert(shows("Тариф: Премиум, устройств 1 из 3"))
        assertNotNull(store.token())
        // The token in DeviceStore survives closing the activity, so the relaunch skips the code
        // screen.
        scenario.close()
        launch()
        await("Тариф: Премиум")
    }

    @Test
    fun refusedCodeReturnsToCodeWithTheServersMessage() {
        launch()
        click("Ввести код")
        input("Код", "wrong")
        click("Активировать")
        await("Код не найден или больше не действует")
        assert(shows("Активировать"))
    }

    @Test
    fun blankCodeShowsAnErrorWithoutARequest() {
        launch()
        click("Ввести код")
        click("Активировать")
        await("Введите код активации")
        // The "checking" text never appears, which shows that the blank code never reached the
        // server.
        assertFalse(shows("Проверяем код"))
        assertEquals(null, store.token())
    }

    @Test
    fun everyScreenOpensFromTheOneThatLeadsToItAndGoesBack() {
        launch()
        click("Ввести код")
        click("Назад")
        await("Активируйте приложение")
        scenario.close()
        activate()
        fun visit(target: Screen, parentMark: String) {
            click(target.title)
            // Waiting for the parent's marker to disappear keeps a title that also shows on the
            // parent from passing by mistake.
            compose.waitUntil(5_000) { !shows(parentMark) }
            assert(shows(target.title))
            click("Назад")
            await(parentMark)
        }
        // The swipe hint marks Home, and the split tunnelling entry marks Settings.
        listOf(Screen.Routes, Screen.Devices, Screen.Plan, Screen.Settings).forEach { visit(it, "Проведите, чтобы подключиться") }
        click("Настройки")
        listOf(
            Screen.Dns, Screen.SettingsRouting, Screen.SettingsAppRouting, Screen.SettingsSpeed,
            Screen.SettingsDiagnostics, Screen.SettingsTraffic, Screen.SettingsHelp, Screen.SettingsAbout
        ).forEach { visit(it, "Раздельное туннелирование") }
    }
}
