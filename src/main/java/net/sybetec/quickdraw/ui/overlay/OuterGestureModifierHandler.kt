/*
 * Adapts outerGestureLoop to Compose's PointerInputEventHandler interface, so the loop can be
 * installed as a pointer-input handler. Compose calls invoke with a PointerInputScope receiver,
 * and the loop then runs inside a coroutine scope created for that call.
 */
package net.sybetec.quickdraw.ui.overlay

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.coroutineScope

/**
 * Hands pointer input to outerGestureLoop, forwarding every constructor value unchanged.
 * Settings arrive as State objects, so later changes stay readable without rebuilding this
 * handler.
 */
internal class OuterGestureModifierHandler(
    private val screenHeightPx: Float,
    private val bottomHomeZonePx: Float,
    private val context: Context,
    private val onDismiss: () -> Unit,
    private val cellBounds: ConcurrentHashMap<Pair<Int, Int>, Rect>,
    private val gridBufferX: Float,
    private val gridBufferY: Float,
    private val hapticEnabled: State<Boolean>,
    private val currentTable: MutableIntState,
    private val swipeDownEnabled: State<Boolean>,
    private val swipeUpEnabled: State<Boolean>
) : PointerInputEventHandler {

    override suspend fun PointerInputScope.invoke() {
        // invoke does not return until every child of this scope has finished. Cancelling the
        // pointer input scope cancels those children too.
        coroutineScope {
            // The PointerInputScope is passed explicitly as this@invoke, because inside
            // coroutineScope a bare this refers to the CoroutineScope.
            outerGestureLoop(
                this@invoke,
                screenHeightPx,
                bottomHomeZonePx,
                context,
                onDismiss,
                cellBounds,
                gridBufferX,
                gridBufferY,
                hapticEnabled,
                currentTable,
                swipeDownEnabled,
                swipeUpEnabled
            )
        }
    }
}
