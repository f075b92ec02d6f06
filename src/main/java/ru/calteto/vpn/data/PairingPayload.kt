/*
 * Holds a pairing code, an optional expiry string and an integer ttlSeconds.
 */
package ru.calteto.vpn.data

data class PairingPayload(
    val pairingCode: String,
    val expiresAt: String?,
    val ttlSeconds: Int
)
