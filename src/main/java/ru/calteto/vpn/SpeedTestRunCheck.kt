/*
 * Binds scope, state and token into a no-argument lambda that calls runCheck.
 */
package ru.calteto.vpn

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal fun speedTestRunCheck(scope: CoroutineScope, speedState: MutableState<SpeedTestUiState>, token: String) = { runCheck(scope, speedState, token) }
