/*
 * Immutable value pairing enabled and provisioned flags with an optional URI.
 */
package ru.calteto.vpn.data

data class ProtocolInfo(
    val enabled: Boolean,
    val uri: String?,
    val provisioned: Boolean,
)
