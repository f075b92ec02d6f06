/*
 * Holds download and upload speeds in megabits per second and latency in milliseconds.
 */
package ru.calteto.vpn

internal data class SpeedTestResult(
    val downloadMbps: Double,
    val uploadMbps: Double,
    val latencyMs: Long,
)
