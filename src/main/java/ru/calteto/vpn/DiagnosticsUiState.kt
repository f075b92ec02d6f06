/*
 * Groups a checking flag with seven diagnostic results, each defaulting to a placeholder
 * DiagnosticValue.
 */
package ru.calteto.vpn

/**
 * Every field is val, so any update needs a new instance, for example through copy.
 */
internal data class DiagnosticsUiState(
    val checking: Boolean = false,
    val ipv4: DiagnosticValue = DiagnosticValue(),
    val dns: DiagnosticValue = DiagnosticValue(),
    val direct: DiagnosticValue = DiagnosticValue(),
    val proxyDns: DiagnosticValue = DiagnosticValue(),
    val proxyConnection: DiagnosticValue = DiagnosticValue(),
    val proxyTraffic: DiagnosticValue = DiagnosticValue(),
    val fakeIp: DiagnosticValue = DiagnosticValue(),
)
