/*
 * Speed-test screen state: running flag, optional result and optional error text.
 */
package ru.calteto.vpn

internal data class SpeedTestUiState(
    val checking: Boolean = false,
    val result: SpeedTestResult? = null,
    val error: String? = null
)
