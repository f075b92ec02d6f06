/*
 * Pairs a subtitle with a trailing text, both defaulting to fixed placeholder strings.
 */
package ru.calteto.vpn

internal data class DiagnosticValue(
    val subtitle: String = "не проверено",
    val trailing: String = "—",
)
