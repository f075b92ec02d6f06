/*
 * Groups an optional token, plan details, string-keyed protocol info and a fallback ordering.
 */
package ru.calteto.vpn.data

data class AppConfig(
    val token: String?,
    val plan: PlanInfo,
    val protocols: Map<String, ProtocolInfo>,
    val fallbackOrder: List<String>
)
