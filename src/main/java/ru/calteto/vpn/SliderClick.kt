/*
 * Runs the click callback after a 240 ms suspending delay.
 */
package ru.calteto.vpn

import kotlinx.coroutines.delay

suspend fun sliderClick(onClick: () -> Unit) {
    delay(240)
    onClick()
}
