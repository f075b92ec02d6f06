package ru.calteto.vpn

/**
 * Private at top level, so only this source file can use it.
 */
private enum class VpnStatus { Idle, Starting, Running, Error }
