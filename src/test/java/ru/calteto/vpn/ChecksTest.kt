/*
 * Checks the speed test and diagnostics screens against the test API server, including the error
 * once the server is stopped.
 */
package ru.calteto.vpn

import org.junit.Assert.assertEquals
import org.junit.Test

class ChecksTest : AppTest() {
    @Test
    fun speedTestMeasuresThroughTheApiServer() {
        activate()
        click("Настройки")
        click("Скорость")
        click("Проверить скорость")
        await("Загрузка: ")
        assert(shows("Отдача: "))
        assert(shows("Задержка: "))
        // Asserts mbps exactly (zero delta) on its own, since measured UI values depend on the
        // run.
        assertEquals(10.0, SpeedProbe(1_250_000, 1_000).mbps(), 0.0)
    }

    @Test
    fun speedTestFailureShowsTheError() {
        activate()
        // Stopping the server before the check makes the speed request fail.
        stub.stop()
        click("Настройки")
        click("Скорость")
        click("Проверить скорость")
        await("Нет связи с сервером")
    }

    @Test
    fun diagnosticsRunsEachProbeAndShowsFailuresAsFailed() {
        activate()
        click("Настройки")
        click("Диагностика")
        // All seven probes start unchecked. After the run, three fail, including the VPN and DNS
        // probes, while the addresses resolve to loopback.
        assertEquals(7, compose.onAllNodesWithTextList("не проверено").size)
        click("Запустить проверку")
        await("IPv4: 127.0.0.1")
        assert(shows("сервер API отвечает: "))
        assert(shows("адрес маршрута: 127.0.0.1"))
        assertEquals(3, compose.onAllNodesWithTextList("ошибка: ").size)
        assert(shows("ошибка: VPN не подключён"))
        assert(shows("ошибка: выключен, режим DNS: proxy"))
    }
}
