/*
 * Passes null as the overlay service's hover listener and reports the pointer outside the grid on
 * disposal.
 */
package net.sybetec.quickdraw.ui.overlay

import androidx.compose.runtime.DisposableEffectResult
import net.sybetec.quickdraw.service.OverlayService

class HoverListenerDisposable : DisposableEffectResult {
    override fun dispose() {
        OverlayService.setHoverListener(null)
        OverlayService.setPointerInsideGrid(false)
    }
}
