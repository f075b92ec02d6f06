/*
 * Pairs a package name with an on/off flag that defaults to enabled.
 */
package ru.calteto.vpn.data

data class AppRouteRule(val packageName: String, val enabled: Boolean = true)
