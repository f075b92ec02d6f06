/*
 * Bundles a list of DeviceInfo entries with one PlanInfo value.
 */
package ru.calteto.vpn.data

data class DevicesPayload(
    val devices: List<DeviceInfo>,
    val plan: PlanInfo
)
