/*
 * Pairs a domain with its routing mode text, as DeviceStore stores them.
 */
package ru.calteto.vpn.data

data class DomainRouteRule(
    val domain: String,
    val mode: String
)
