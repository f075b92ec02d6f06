/*
 * Pairs a subtitle with a trailing text, both fixed-string defaults; unlike most types here it is
 * public.
 */
package ru.calteto.vpn

data class PingUiState(
    val subtitle: String = "задержка до сервера",
    val trailing: String = "›",
)
