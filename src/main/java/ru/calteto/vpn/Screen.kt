/*
 * Lists eighteen screens; ordinals follow declaration order, so reordering entries changes them.
 */
package ru.calteto.vpn

enum class Screen {
    Welcome, Code, Checking, Home, Connected, Routes, Devices, Plan, Settings, Pairing, Dns, SettingsRouting, SettingsAppRouting, SettingsSpeed, SettingsDiagnostics, SettingsTraffic, SettingsHelp, SettingsAbout
}
