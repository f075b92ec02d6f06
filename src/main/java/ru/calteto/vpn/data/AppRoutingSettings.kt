/*
 * Defaults to routing off, SelectedProxy mode, system apps excluded and the default rules.
 */
package ru.calteto.vpn.data

data class AppRoutingSettings(
    val enabled: Boolean = false,
    val mode: String = AppRouteModes.SelectedProxy,
    val excludeSystemApps: Boolean = true,
    val rules: List<AppRouteRule> = AppRouteDefaults.rules
)
