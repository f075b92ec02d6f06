/*
 * Pairs a host string with an Int port to name one target.
 */
package ru.calteto.vpn

internal data class ProbeEndpoint(
    val host: String,
    val port: Int,
)
