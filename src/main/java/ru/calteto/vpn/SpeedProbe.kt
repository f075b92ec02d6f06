/*
 * Records a byte count and the milliseconds spent moving it.
 */
package ru.calteto.vpn

internal data class SpeedProbe(
    val bytes: Long,
    val elapsedMs: Long,
)
