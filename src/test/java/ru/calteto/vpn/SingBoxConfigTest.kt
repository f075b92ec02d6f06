/*
 * Tests SingBoxConfig.build directly with an AppConfig holding one vless protocol, and the Home
 * error for an account with no usable route.
 */
package ru.calteto.vpn

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import ru.calteto.vpn.data.AppConfig
import ru.calteto.vpn.data.AppRoutingSettings
import ru.calteto.vpn.data.PlanInfo
import ru.calteto.vpn.data.ProtocolInfo
import ru.calteto.vpn.vpn.SingBoxConfig

class SingBoxConfigTest : AppTest() {
    /**
     * enabled sets the only protocol's first flag. When it is false, build finds no usable route
     * and returns null.
     */
    private fun config(enabled: Boolean) = AppConfig(
        "token", PlanInfo("Премиум", "premium", 3, 1, null, "active"),
        mapOf("vless" to ProtocolInfo(enabled, "vless://id@127.0.0.1:18444", true)), listOf("vless")
    )

    @Test
    fun noUsableRouteGivesNoConfigAndAnErrorOnHome() {
        assertNull(SingBoxConfig.build(config(enabled = false)))
        // The PAUSED-1 account gives the same outcome through the UI: tapping the slider shows the
        // no-route error.
        activate("PAUSED-1")
        clickTag("slider")
        await("Нет доступного маршрута")
    }

    @Test
    fun appRoutingSendsOnlyTheSelectedAppsThroughTheProxy() {
        // With app routing on and otherwise default settings, final is "direct" and the third rule
        // lists the Telegram package. So only the listed apps go through the proxy.
        val json = JSONObject(SingBoxConfig.build(config(enabled = true), appRoutingSettings = AppRoutingSettings(enabled = true))!!)
        val route = json.getJSONObject("route")
        assertEquals("direct", route.getString("final"))
        assertTrue(route.getJSONArray("rules").getJSONObject(2).getJSONArray("package_name").toString().contains("org.telegram.messenger"))
    }
}
