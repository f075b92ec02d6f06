package ru.calteto.vpn

/**
 * Public, so the receiver, the callbacks and the screens share it.
 */
enum class VpnStatus { Idle, Starting, Running, Error }
