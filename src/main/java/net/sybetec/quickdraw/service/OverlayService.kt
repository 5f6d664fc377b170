/*
 * Shows the launcher grid (LauncherOverlayContent) in a full-screen overlay window while an edge
 * swipe runs. EdgeDetectorService starts it through show(), forwards the finger's raw screen
 * position through updateHoverPosition and onFingerLifted, and the composition registers the
 * hover listener that resolves those positions to cells, tabs and dock actions. The service is its
 * own lifecycle, saved-state and back-dispatcher owner, since a ComposeView outside an activity
 * finds none.
 */
package net.sybetec.quickdraw.service

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.PixelFormat
import android.os.IBinder
import android.view.WindowManager
import androidx.activity.OnBackPressedDispatcher
import androidx.activity.OnBackPressedDispatcherOwner
import androidx.activity.setViewTreeOnBackPressedDispatcherOwner
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.ui.platform.ComposeView
import androidx.core.app.NotificationCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.setViewTreeLifecycleOwner
import androidx.savedstate.SavedStateRegistry
import androidx.savedstate.SavedStateRegistryController
import androidx.savedstate.SavedStateRegistryOwner
import androidx.savedstate.setViewTreeSavedStateRegistryOwner
import net.sybetec.quickdraw.QuickDrawApplication
import net.sybetec.quickdraw.R
import net.sybetec.quickdraw.ui.overlay.LauncherOverlayContent

class OverlayService : Service(), OnBackPressedDispatcherOwner, SavedStateRegistryOwner {

    private val windowManager by lazy { getSystemService(Context.WINDOW_SERVICE) as WindowManager }
    private val lifecycleRegistry = LifecycleRegistry(this)
    private val savedStateController = SavedStateRegistryController.create(this)
    override val lifecycle: Lifecycle get() = lifecycleRegistry
    override val savedStateRegistry: SavedStateRegistry get() = savedStateController.savedStateRegistry
    override val onBackPressedDispatcher = OnBackPressedDispatcher()

    /** The window's view while the grid is shown, null otherwise. */
    private var overlayView: ComposeView? = null

    override fun onCreate() {
        super.onCreate()
        savedStateController.performRestore(null)
        // Resumed at once: the composition's recomposer only runs while the owner is started.
        lifecycleRegistry.currentState = Lifecycle.State.RESUMED
        val notification = NotificationCompat.Builder(this, QuickDrawApplication.NOTIFICATION_CHANNEL_ID)
            .setContentTitle(getString(R.string.overlay_service_title))
            .setContentText(getString(R.string.overlay_service_desc))
            .setSmallIcon(R.mipmap.ic_launcher)
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .build()
        startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
        instance = this
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        shownTable.intValue = intent?.getIntExtra(EXTRA_TABLE, 0) ?: 0
        if (overlayView == null) {
            // Full screen from the physical top edge, so the root coordinates of the composition
            // match the raw screen coordinates the strips forward.
            val lp = WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
                        WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT
            )
            val view = ComposeView(this).apply {
                setViewTreeLifecycleOwner(this@OverlayService)
                setViewTreeSavedStateRegistryOwner(this@OverlayService)
                setViewTreeOnBackPressedDispatcherOwner(this@OverlayService)
                setContent {
                    LauncherOverlayContent(
                        tableId = shownTable.intValue,
                        onDismiss = { dismiss() },
                        onLaunch = { launch(it) }
                    )
                }
            }
            windowManager.addView(view, lp)
            overlayView = view
        }
        return START_NOT_STICKY
    }

    /** Starts what the grid picked in its own task, since a service has no task to join. */
    private fun launch(intent: Intent) {
        try {
            startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /** Removes the window, which disposes the composition and with it the hover listener. */
    private fun dismiss() {
        overlayView?.let { windowManager.removeView(it) }
        overlayView = null
        stopSelf()
    }

    override fun onDestroy() {
        overlayView?.let { windowManager.removeView(it) }
        overlayView = null
        lifecycleRegistry.currentState = Lifecycle.State.DESTROYED
        if (instance === this) instance = null
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val NOTIFICATION_ID = 1003
        private const val EXTRA_TABLE = "table"

        private var instance: OverlayService? = null
        private var hoverListener: ((Float, Float, Boolean) -> Boolean)? = null
        private var pointerInsideGrid = false

        /** The table the grid is showing; the edge strips switch tables only to a different one. */
        var activeTable = 0

        /** The table the composition is given; a change resets its local table. */
        private val shownTable = mutableIntStateOf(0)

        fun show(context: Context, table: Int) {
            activeTable = table
            context.startService(Intent(context, OverlayService::class.java).putExtra(EXTRA_TABLE, table))
        }

        fun hide(context: Context) {
            context.stopService(Intent(context, OverlayService::class.java))
        }

        /** Called by the grid after it switched tables itself (tab, folder or swipe). */
        fun updateActiveTable(table: Int) {
            activeTable = table
            shownTable.intValue = table
        }

        fun setHoverListener(listener: ((Float, Float, Boolean) -> Boolean)?) {
            hoverListener = listener
        }

        fun isPointerInsideGrid(): Boolean = pointerInsideGrid

        fun setPointerInsideGrid(inside: Boolean) {
            pointerInsideGrid = inside
        }

        fun updateHoverPosition(x: Float, y: Float) {
            hoverListener?.invoke(x, y, false)
        }

        /**
         * Delivers the release to the grid. In pure swipe mode a release that selects nothing
         * closes the overlay; otherwise it stays open for taps.
         */
        fun onFingerLifted(x: Float, y: Float, pureMode: Boolean) {
            val handled = hoverListener?.invoke(x, y, true) ?: false
            if (!handled && pureMode) instance?.dismiss()
        }
    }
}
