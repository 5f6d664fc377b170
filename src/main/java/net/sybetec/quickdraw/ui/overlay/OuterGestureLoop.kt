/*
 * Runs an endless touch loop for the overlay that sorts each gesture by where it starts and how
 * far it moves vertically. Each pass waits for a press, checks whether it began in a bottom strip
 * of the screen or inside the buffered cell grid, then follows that pointer until release or until
 * a threshold fires an action. Bottom-zone swipes dismiss the overlay and launch home or recents,
 * vertical swipes outside the grid switch the shared table index and report it to the service, and
 * quick taps outside the grid only dismiss.
 */
package net.sybetec.quickdraw.ui.overlay

import android.content.Context
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputScope
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import net.sybetec.quickdraw.model.CellType
import net.sybetec.quickdraw.service.OverlayService
import net.sybetec.quickdraw.util.HapticUtils
import net.sybetec.quickdraw.util.SystemActionUtils

/**
 * The receiver scope hosts the delayed bottom-zone job. cellBounds is read afresh on every press.
 */
internal suspend fun CoroutineScope.outerGestureLoop(
    pointerInput: PointerInputScope,
    screenHeightPx: Float,
    bottomHomeZonePx: Float,
    context: Context,
    onDismiss: () -> Unit,
    cellBounds: ConcurrentHashMap<Pair<Int, Int>, Rect>,
    gridBufferX: Float,
    gridBufferY: Float,
    hapticEnabled: State<Boolean>,
    currentTable: MutableIntState,
    swipeDownEnabled: State<Boolean>,
    swipeUpEnabled: State<Boolean>
) {
    while (isActive) {
        pointerInput.awaitPointerEventScope {
            // requireUnconsumed = false lets this loop see presses that children such as cells
            // already consumed.
            val down = awaitFirstDown(requireUnconsumed = false)
            val startY = down.position.y

            // Measured up from the bottom edge: with screenHeightPx 2400 and bottomHomeZonePx 100,
            // presses at y 2300 or below count.
            val inBottomZone = startY >= screenHeightPx - bottomHomeZonePx

            // The grid area is the bounding box of all registered cells; with no cells the
            // extremes are null and every press counts as outside.
            val minX = cellBounds.values.minOfOrNull { it.left }
            val maxX = cellBounds.values.maxOfOrNull { it.right }
            val minY = cellBounds.values.minOfOrNull { it.top }
            val maxY = cellBounds.values.maxOfOrNull { it.bottom }

            val inGridArea = if (minX != null && maxX != null && minY != null && maxY != null) {
                // Buffers widen the box on both sides, so cells spanning x 100..900 with
                // gridBufferX 40 accept x 60..940.
                down.position.x in (minX - gridBufferX)..(maxX + gridBufferX) &&
                down.position.y in (minY - gridBufferY)..(maxY + gridBufferY)
            } else false

            val touchStartTime = System.currentTimeMillis()
            // Latest vertical offset from the press (negative is upward), read by the timed job
            // and at release.
            var finalDy = 0f
            
            // Once true, neither the timed job, the move branch nor release fires another
            // bottom-zone action.
            var hasSwipedAlready = false
            
            // Touches starting in the bottom zone: after 200 ms, an upward drag opens the recent apps
            var longPressJob: Job? = null
            if (inBottomZone) {
                // Checks finalDy only once, after 200 ms: if the finger is more than 15 px up by
                // then, recents opens; otherwise release decides.
                longPressJob = launch {
                    delay(200)
                    if (finalDy < -15 && !hasSwipedAlready) {
                        hasSwipedAlready = true
                        if (hapticEnabled.value) {
                            HapticUtils.performHapticFeedback(context)
                        }
                        onDismiss()
                        SystemActionUtils.executeSystemAction(context, CellType.SYSTEM_RECENTS.value)
                    }
                }
            }

            while (true) {
                val event = awaitPointerEvent(PointerEventPass.Main)
                // If the tracked pointer is missing from the event, tracking of this touch stops
                // without any action, and the timed action is cancelled too.
                val change = event.changes.find { it.id == down.id } ?: run {
                    longPressJob?.cancel()
                    break
                }
                if (!change.pressed) {
                    // Cancelled first so the job cannot fire after the release branch has chosen.
                    longPressJob?.cancel()
                    
                    if (!hasSwipedAlready) {
                        // A bottom swipe released within 200 ms with more than 15 px of upward
                        // travel goes home instead, e.g. dy -40 released at 120 ms.
                        if (inBottomZone && finalDy < -15) {
                            hasSwipedAlready = true
                            if (hapticEnabled.value) {
                                HapticUtils.performHapticFeedback(context)
                            }
                            onDismiss()
                            SystemActionUtils.executeSystemAction(context, CellType.HOME.value)
                        } else if (!inGridArea && abs(finalDy) < 15) {
                            // Short tap outside the grid dismisses the overlay
                            val touchDuration = System.currentTimeMillis() - touchStartTime
                            // Only taps shorter than 350 ms dismiss; longer holds with little
                            // movement do nothing.
                            if (touchDuration < 350) {
                                onDismiss()
                            }
                        }
                    }
                    break
                }
                
                // Only vertical movement is measured; horizontal drift never affects a decision.
                val dy = change.position.y - startY
                finalDy = dy
                
                if (inBottomZone && !hasSwipedAlready) {
                    // Beyond 80 px upward, home opens at once and the recents job is cancelled,
                    // unless that job already fired.
                    if (dy < -80) {
                        longPressJob?.cancel()
                        hasSwipedAlready = true
                        if (hapticEnabled.value) {
                            HapticUtils.performHapticFeedback(context)
                        }
                        onDismiss()
                        SystemActionUtils.executeSystemAction(context, CellType.HOME.value)
                        break
                    }
                } else if (!inBottomZone && !hasSwipedAlready && !inGridArea) {
                    // Vertical swipes outside the grid switch between table 0 and table 1
                    if (dy > 35 && currentTable.intValue != 0 && swipeDownEnabled.value) {
                        if (hapticEnabled.value) {
                            HapticUtils.performHapticFeedback(context)
                        }
                        currentTable.intValue = 0
                        OverlayService.updateActiveTable(0)
                        break
                    } else if (dy < -35 && currentTable.intValue != 1 && swipeUpEnabled.value) {
                        if (hapticEnabled.value) {
                            HapticUtils.performHapticFeedback(context)
                        }
                        currentTable.intValue = 1
                        OverlayService.updateActiveTable(1)
                        break
                    }
                }
            }
        }
    }
}
