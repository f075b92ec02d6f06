/*
 * Holds one app's package name, title, optional icon bitmap and system flag.
 */
package ru.calteto.vpn

import androidx.compose.ui.graphics.ImageBitmap

internal data class AppRouteUiItem(
    val packageName: String,
    val title: String,
    val icon: ImageBitmap?,
    val isSystem: Boolean,
)
