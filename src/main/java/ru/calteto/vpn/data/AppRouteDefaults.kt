/*
 * Supplies the default per-package routing rules, mixing enabled and disabled entries.
 */
package ru.calteto.vpn.data

object AppRouteDefaults {
    /**
     * Serves as the default rules of AppRoutingSettings; four of the six start enabled.
     */
    val rules = listOf(
        AppRouteRule("org.telegram.messenger", true),
        AppRouteRule("com.google.android.youtube", true),
        AppRouteRule("com.android.chrome", false),
        AppRouteRule("com.instagram.android", true),
        AppRouteRule("com.zhiliaoapp.musically", false),
        AppRouteRule("com.whatsapp", true)
    )
}
