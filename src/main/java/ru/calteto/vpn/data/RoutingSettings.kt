/*
 * Immutable routing options that default to the Russian-services-direct flag on and an empty rule
 * list.
 */
package ru.calteto.vpn.data

data class RoutingSettings(
    val russianServicesDirect: Boolean = true,
    val rules: List<DomainRouteRule> = emptyList(),
)
