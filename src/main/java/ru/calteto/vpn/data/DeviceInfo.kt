/*
 * Describes a device by id, display name, status text and whether it is this one.
 */
package ru.calteto.vpn.data

data class DeviceInfo(
    val deviceId: String,
    val deviceName: String,
    val status: String,
    val thisDevice: Boolean
)
