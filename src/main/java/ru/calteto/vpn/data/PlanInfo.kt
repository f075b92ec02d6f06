/*
 * Immutable value holding plan name, code, device limit and usage, optional expiry and status.
 */
package ru.calteto.vpn.data

data class PlanInfo(
    val name: String,
    val code: String,
    val maxDevices: Int,
    val usedDevices: Int,
    val expiresAt: String?,
    val status: String,
)
