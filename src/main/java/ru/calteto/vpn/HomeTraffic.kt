/*
 * Holds down and up byte rates plus a session byte total, all defaulting to zero.
 */
package ru.calteto.vpn

internal data class HomeTraffic(
    val downBytesPerSecond: Long = 0,
    val upBytesPerSecond: Long = 0,
    val sessionBytes: Long = 0,
)
