/*
 * Turns horizontal drags into a slide-to-confirm control that tracks a clamped 0–1 progress and a
 * raw pixel count side by side. Once a drag ends near the end, the completed flag is set, later
 * drags stop moving the thumb, and onClick runs in the caller's scope after a short delay. A
 * cancel, or a drag that ends short, puts progress back to zero.
 */
package ru.calteto.vpn

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

suspend fun PointerInputScope.sliderDragGestures(
    completed: MutableState<Boolean>,
    dragging: MutableState<Boolean>,
    progress: MutableFloatState,
    draggedPx: MutableFloatState,
    dragWidthPx: Float,
    scope: CoroutineScope,
    onClick: () -> Unit
) {
    detectHorizontalDragGestures(
        onDragStart = {
            if (!completed.value) {
                dragging.value = true
                progress.floatValue = 0f
                draggedPx.floatValue = 0f
            }
        },
        onDragEnd = {
            dragging.value = false
            // Counts as completed only when the thumb was dragged almost to the end
            if (!completed.value && progress.floatValue >= 0.985f && draggedPx.floatValue >= dragWidthPx * 0.96f) {
                completed.value = true
                progress.floatValue = 1f
                scope.launch {
                    // The delay lets the thumb show fully at the end before onClick runs.
                    delay(180L)
                    onClick()
                }
            } else if (!completed.value) {
                progress.floatValue = 0f
            }
            draggedPx.floatValue = 0f
        },
        onDragCancel = {
            dragging.value = false
            progress.floatValue = 0f
            draggedPx.floatValue = 0f
        },
        onHorizontalDrag = { change, dragAmount ->
            if (!completed.value) {
                change.consume()
                // Only the lower bound is clamped, so this value can grow past dragWidthPx while
                // progress stays at 1.
                draggedPx.floatValue = (draggedPx.floatValue + dragAmount).coerceAtLeast(0f)
                progress.floatValue = (progress.floatValue + dragAmount / dragWidthPx).coerceIn(0f, 1f)
            }
        }
    )
}
