package ru.calteto.vpn

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

suspend fun PointerInputScope.sliderDragGestures(
    completedDelegate: MutableState<Boolean>,
    draggingDelegate: MutableState<Boolean>,
    progressDelegate: MutableFloatState,
    draggedPxDelegate: MutableFloatState,
    dragWidthPx: Float,
    scope: CoroutineScope,
    onClick: () -> Unit
) {
    detectHorizontalDragGestures(
        onDragStart = {
            if (!completedDelegate.value) {
                draggingDelegate.value = true
                progressDelegate.floatValue = 0f
                draggedPxDelegate.floatValue = 0f
            }
        },
        onDragEnd = {
            draggingDelegate.value = false
            // Counts as completed only when the thumb was dragged almost to the end
            if (!completedDelegate.value && progressDelegate.floatValue >= 0.985f && draggedPxDelegate.floatValue >= dragWidthPx * 0.96f) {
                // With dragWidthPx 400, completion also needs at least 384 accumulated pixels.
                completedDelegate.value = true
                progressDelegate.floatValue = 1f
                scope.launch {
                    // The 180 ms pause lets the thumb show at the end before onClick runs.
                    // Completed stays true, so later drags are ignored.
                    delay(180L)
                    onClick()
                }
            } else if (!completedDelegate.value) {
                progressDelegate.floatValue = 0f
            }
            draggedPxDelegate.floatValue = 0f
        },
        onDragCancel = {
            draggingDelegate.value = false
            progressDelegate.floatValue = 0f
            draggedPxDelegate.floatValue = 0f
        },
        onHorizontalDrag = { change, dragAmount ->
            if (!completedDelegate.value) {
                // Consuming keeps other pointer handlers from reacting to this drag.
                change.consume()
                draggedPxDelegate.floatValue = (draggedPxDelegate.floatValue + dragAmount).coerceAtLeast(0f)
                // Progress is a fraction of dragWidthPx, clamped to 0..1. For example, 20px on a
                // 400px track adds 0.05.
                progressDelegate.floatValue = (progressDelegate.floatValue + dragAmount / dragWidthPx).coerceIn(0f, 1f)
            }
        }
    )
}
