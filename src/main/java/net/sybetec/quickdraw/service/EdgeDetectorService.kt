/*
 * Runs as a foreground service that lays thin overlay strips along the screen edges and turns
 * swipes on them into calls to OverlayService. observeDetectors merges the enabled detector rows
 * from the database with eight preference flows into one DetectorConfig. It stores that config in
 * currentConfig and rebuilds the strips on every emission, and rotation or configuration changes
 * rebuild them again from the stored config. updateDetectorViews picks at most one detector per
 * side, then sizes and places a window for each with a touch listener that keeps its per-gesture
 * state in captured locals. activeViews is the only record of added windows, so every rebuild and
 * onDestroy removes exactly what was added.
 */
package net.sybetec.quickdraw.service

import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.content.res.Configuration
import android.graphics.PixelFormat
import android.graphics.Point
import android.graphics.Rect
import android.graphics.drawable.GradientDrawable
import android.hardware.display.DisplayManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.view.Display
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager

import androidx.core.app.NotificationCompat

import kotlin.math.abs

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

import net.sybetec.quickdraw.QuickDrawApplication
import net.sybetec.quickdraw.R
import net.sybetec.quickdraw.data.db.AppDatabase
import net.sybetec.quickdraw.data.db.entities.BorderDetectorEntity
import net.sybetec.quickdraw.data.preferences.QuickDrawPreferences
import net.sybetec.quickdraw.model.BorderSide
import net.sybetec.quickdraw.ui.settings.MainActivity
import net.sybetec.quickdraw.util.HapticUtils

class EdgeDetectorService : Service() {

    /**
     * Lazy, so getSystemService runs only once the service has its context rather than during
     * construction.
     */
    private val windowManager by lazy { getSystemService(Context.WINDOW_SERVICE) as WindowManager }
    private val displayManager by lazy { getSystemService(Context.DISPLAY_SERVICE) as DisplayManager }
    /**
     * Each window added to WindowManager, paired with its layout params; it must mirror the
     * windows on screen, because removeAllViews removes only what is listed here.
     */
    private val activeViews = mutableListOf<Pair<View, WindowManager.LayoutParams>>()
    /**
     * The Main dispatcher keeps the collector's window work on the UI thread, and onDestroy
     * cancels this scope.
     */
    private val serviceScope = CoroutineScope(Dispatchers.Main + Job())
    /**
     * Starts at -1 so the first real rotation value (0 to 3) always counts as a change.
     */
    private var lastRotation = -1

    private val displayListener = object : DisplayManager.DisplayListener {
        override fun onDisplayAdded(displayId: Int) {}
        override fun onDisplayRemoved(displayId: Int) {}
        // onDisplayChanged also fires for changes other than rotation, so the strips are rebuilt
        // only when the default display's rotation actually differs from the last one seen.
        override fun onDisplayChanged(displayId: Int) {
            if (displayId == Display.DEFAULT_DISPLAY) {
                val rotation = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    // On Android 11 and later the service's own display lookup can throw, so it
                    // falls back to fetching the display by id, and -1 is used if neither is
                    // available.
                    try { display?.rotation ?: -1 } catch (e: Exception) { displayManager.getDisplay(displayId)?.rotation ?: -1 }
                } else {
                    @Suppress("DEPRECATION")
                    windowManager.defaultDisplay?.rotation ?: -1
                }
                if (rotation != lastRotation) {
                    lastRotation = rotation
                    // Before the first config is collected there is nothing to rebuild.
                    currentConfig?.let { updateDetectorViews(it) }
                }
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        try {
            // Callbacks arrive on the main looper, the same thread the collector uses, so rebuilds
            // never run concurrently.
            displayManager.registerDisplayListener(displayListener, Handler(Looper.getMainLooper()))
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Foreground is entered before collection starts in onStartCommand, since start() launches
        // the service with startForegroundService.
        startAsForeground()
    }

    private fun startAsForeground() {
        val notificationIntent = Intent(this, MainActivity::class.java)
        // Tapping the notification opens MainActivity, and FLAG_IMMUTABLE satisfies the mutability
        // flag newer Android versions require.
        val pendingIntent = PendingIntent.getActivity(
            this, 0, notificationIntent,
            PendingIntent.FLAG_IMMUTABLE
        )

        val notification = NotificationCompat.Builder(this, QuickDrawApplication.NOTIFICATION_CHANNEL_ID)
            .setContentTitle("QuickDraw Edge Detector")
            .setContentText("Edge swipe detection is running")
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentIntent(pendingIntent)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .build()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(
                NOTIFICATION_ID,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
            )
        } else {
            @Suppress("DEPRECATION")
            startForeground(NOTIFICATION_ID, notification)
        }
    }

    private fun observeDetectors() {
        // Cancels any earlier collector so repeated calls never leave two collectors rebuilding
        // the same views.
        collectorJob?.cancel()
        val db = AppDatabase.getInstance(this)
        val prefs = QuickDrawPreferences(this)

        collectorJob = serviceScope.launch {
            // combine waits until every flow has emitted once, then emits again with the latest
            // values whenever any flow changes. The vararg form delivers an untyped array, so the
            // casts below depend on this exact flow order.
            combine(
                db.borderDetectorDao().getEnabledDetectorsFlow(),
                prefs.isServiceEnabledFlow,
                prefs.swipeThresholdFlow,
                prefs.hapticEnabledFlow,
                prefs.pureSwipeModeFlow,
                prefs.swipeInEnabledFlow,
                prefs.swipeUpEnabledFlow,
                prefs.swipeDownEnabledFlow,
                prefs.triggerThicknessPxFlow
            ) { args ->
                DetectorConfig(
                    detectors = args[0] as List<BorderDetectorEntity>,
                    enabled = args[1] as Boolean,
                    thresholdDp = args[2] as Int,
                    hapticEnabled = args[3] as Boolean,
                    pureSwipeMode = args[4] as Boolean,
                    swipeInEnabled = args[5] as Boolean,
                    swipeUpEnabled = args[6] as Boolean,
                    swipeDownEnabled = args[7] as Boolean,
                    triggerThicknessPx = args[8] as Int
                )
            }
                .collect { config ->
                    currentConfig = config
                    // When disabled, the windows are removed but currentConfig is still stored;
                    // rebuilds from rotation then add nothing because updateDetectorViews returns
                    // early.
                    if (config.enabled) {
                        updateDetectorViews(config)
                    } else {
                        removeAllViews()
                    }
                }
        }
    }

    /**
     * A failed removal is logged and skipped, and the list is cleared regardless, so such a view
     * is no longer tracked.
     */
    private fun removeAllViews() {
        activeViews.forEach { (view, _) ->
            try {
                windowManager.removeView(view)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        activeViews.clear()
    }

    private fun updateDetectorViews(config: DetectorConfig) {
        // Every call starts from no windows and adds them all again.
        removeAllViews()
        if (!config.enabled) return

        val screenBounds = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                windowManager.currentWindowMetrics.bounds
            } catch (e: Exception) {
                val realSize = Point()
                @Suppress("DEPRECATION")
                windowManager.defaultDisplay.getRealSize(realSize)
                Rect(0, 0, realSize.x, realSize.y)
            }
        } else {
            val realSize = Point()
            @Suppress("DEPRECATION")
            windowManager.defaultDisplay.getRealSize(realSize)
            Rect(0, 0, realSize.x, realSize.y)
        }

        // Clamping to at least 1 keeps refLength non-zero as a divisor below. A square screen
        // counts as portrait, and refLength is the longer side.
        val screenW = screenBounds.width().coerceAtLeast(1)
        val screenH = screenBounds.height().coerceAtLeast(1)
        val isActuallyPortrait = screenH >= screenW
        val refLength = maxOf(screenW, screenH).toFloat()

        // Per side, prefer the detector for the current orientation, then one for any orientation
        val selectedDetectors = mutableListOf<BorderDetectorEntity>()
        // Example: LEFT has one detector with isPortrait false and one with null; in portrait the
        // null one wins. A side with only a landscape detector still uses it in portrait through
        // the last fallback. A null border counts as side value 0.
        for (side in BorderSide.entries) {
            val matchingBorder = config.detectors.filter { (it.border ?: 0) == side.value }
            val bestDet = matchingBorder.firstOrNull { it.isPortrait == isActuallyPortrait }
                ?: matchingBorder.firstOrNull { it.isPortrait == null }
                ?: matchingBorder.firstOrNull()
            if (bestDet != null) {
                selectedDetectors.add(bestDet)
            }
        }

        val density = resources.displayMetrics.density

        selectedDetectors.forEach { detector ->
            val borderSide = BorderSide.fromValue(detector.border ?: 0)
            val isVerticalSide = borderSide == BorderSide.LEFT || borderSide == BorderSide.RIGHT
            val dimMaxPx = if (isVerticalSide) screenH else screenW

            // A per-detector width in px overrides the global thickness, and either is clamped to
            // 1 to 150 px.
            val targetWidthPx = (detector.width ?: config.triggerThicknessPx).coerceIn(1, 150)

            // Example on a 1080x2400 screen: a stored length of 1200 on LEFT gives 1200/2400*2400
            // = 1200 px, and on TOP 1200/2400*1080 = 540 px. A length of 200 at density 2.75 gives
            // 550 px. A null length takes the dp branch with 240, giving 660 px. The result is
            // then clamped to 120 px up to 85% of the side.
            val targetLengthPx = if ((detector.length ?: 0) > 300) {
                // Values above 300 are scaled from the longer screen side to this side's length
                (((detector.length ?: 240) / refLength) * dimMaxPx).toInt()
            } else {
                // Otherwise the value is in dp
                ((detector.length ?: 240) * density).toInt()
            }.coerceIn(120, (dimMaxPx * 0.85f).toInt())
            
            // Position follows the same scaling rule with a default of 200, and is clamped so the
            // strip ends inside the edge. Example: with a side of 2400 and a length of 660, the
            // position can be at most 1740.
            val targetPositionPx = if ((detector.position ?: 0) > 300) {
                (((detector.position ?: 200) / refLength) * dimMaxPx).toInt()
            } else {
                ((detector.position ?: 200) * density).toInt()
            }.coerceIn(0, maxOf(0, dimMaxPx - targetLengthPx))

            // Left and right strips are thickness wide and length tall; top and bottom swap the
            // two. Not focusable leaves input focus with the app underneath, not touch modal sends
            // touches outside the strip to windows behind, and layout in screen measures offsets
            // from the physical screen edge.
            val lp = WindowManager.LayoutParams(
                if (isVerticalSide) targetWidthPx else targetLengthPx,
                if (isVerticalSide) targetLengthPx else targetWidthPx,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
                        WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or
                        WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT
            ).apply {
                // The offset runs along the edge: y from the top for side strips, x from the start
                // for top and bottom. For RIGHT, END gravity with x = 0 keeps the strip flush
                // against the right edge.
                when (borderSide) {
                    BorderSide.LEFT -> {
                        gravity = Gravity.START or Gravity.TOP
                        x = 0
                        y = targetPositionPx
                    }

                    BorderSide.TOP -> {
                        gravity = Gravity.START or Gravity.TOP
                        x = targetPositionPx
                        y = 0
                    }

                    BorderSide.RIGHT -> {
                        gravity = Gravity.END or Gravity.TOP
                        x = 0
                        y = targetPositionPx
                    }

                    BorderSide.BOTTOM -> {
                        gravity = Gravity.START or Gravity.BOTTOM
                        x = targetPositionPx
                        y = 0
                    }
                }
            }

            val view = View(this)
            // Appearance 1 draws a visible rounded bar; any other value leaves the strip without a
            // background, invisible but still catching touches.
            if ((detector.appearance ?: 0) == 1) {
                val primaryColor = detector.barColor ?: 0xFF009688.toInt()

                view.background = GradientDrawable().apply {
                    shape = GradientDrawable.RECTANGLE
                    // The 16 dp radius is capped at half the thickness. Example: a 20 px strip
                    // gets a radius of 10 px.
                    cornerRadius = (16f * density).coerceAtMost(targetWidthPx / 2f)
                    // Clearing the top bit of the alpha byte turns an opaque 0xFF alpha into 0x7F,
                    // about half transparent; alpha values below 0x80 pass through unchanged.
                    setColor(primaryColor and 0x7FFFFFFF)
                }
            }

            // The listener keeps this config snapshot, so later setting changes take effect only
            // through a rebuild.
            setupTouchListener(view, detector, borderSide, config)

            // Only successfully added views are recorded, so removeAllViews never tries to remove
            // a window that was never added.
            try {
                windowManager.addView(view, lp)
                activeViews.add(view to lp)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private fun setupTouchListener(
        view: View,
        det: BorderDetectorEntity,
        side: BorderSide,
        config: DetectorConfig
    ) {
        // The dp threshold is converted to px once per strip.
        val thresholdPx = config.thresholdDp * resources.displayMetrics.density
        val hapticEnabled = config.hapticEnabled
        val pureMode = config.pureSwipeMode

        // Each strip has its own gesture state, captured by the lambda and reset on DOWN, UP and
        // CANCEL.
        var startX = 0f
        var startY = 0f
        var lastTouchY = 0f
        var triggeredGesture = 0
        var isTriggered = false

        view.setOnTouchListener { _, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    // Raw screen coordinates stay consistent as the finger leaves the tiny strip
                    // window, because the stream keeps coming to this listener.
                    startX = event.rawX; startY = event.rawY; lastTouchY = event.rawY
                    triggeredGesture = GESTURE_NONE; isTriggered = false; true
                }

                MotionEvent.ACTION_MOVE -> {
                    val dx = event.rawX - startX
                    val dy = event.rawY - startY
                    val dyDelta = event.rawY - lastTouchY
                    // Example: a 40 dp threshold at density 2.75 is 110 px, and 70% of that is 77,
                    // clamped to 60. A 10 dp threshold at density 2 gives 14, raised to 24.
                    val hysteresis = (thresholdPx * 0.70f).coerceIn(24f, 60f)

                    if (!isTriggered) {
                        // On a left or right strip, dy must pass the hysteresis and be at least
                        // 0.8 times dx. So dx = 100, dy = 85 counts as vertical, and the vertical
                        // check wins over the inward one because it is tested first. On a top or
                        // bottom strip the inward swipe is itself vertical, so it is never taken
                        // as an up or down swipe.
                        val isVertical = (side == BorderSide.LEFT || side == BorderSide.RIGHT) &&
                            abs(dy) > hysteresis && abs(dy) >= abs(dx) * 0.8f
                        val isTowardsScreenCenter = when (side) {
                            BorderSide.LEFT -> dx > hysteresis
                            BorderSide.TOP -> dy > hysteresis
                            BorderSide.RIGHT -> dx < -hysteresis
                            BorderSide.BOTTOM -> dy < -hysteresis
                        }

                        // Up passes 1 and down passes 0, the same values later compared with
                        // activeTable. If the matching setting is off, nothing triggers and the
                        // next move is checked again. lastTouchY is reset so later switches
                        // measure from the trigger point.
                        if (isVertical) {
                            if (dy < 0 && config.swipeUpEnabled) {
                                lastTouchY = event.rawY
                                // Haptics need the global setting, and a null per-detector flag
                                // counts as on.
                                if (hapticEnabled && det.haptic != false) {
                                    HapticUtils.performHapticFeedback(this)
                                }
                                triggeredGesture = GESTURE_UP
                                OverlayService.show(this, 1)
                                isTriggered = true
                            } else if (dy > 0 && config.swipeDownEnabled) {
                                lastTouchY = event.rawY
                                if (hapticEnabled && det.haptic != false) {
                                    HapticUtils.performHapticFeedback(this)
                                }
                                triggeredGesture = GESTURE_DOWN
                                OverlayService.show(this, 0)
                                isTriggered = true
                            }
                        } else if (isTowardsScreenCenter && config.swipeInEnabled) {
                            triggeredGesture = GESTURE_IN
                            if (hapticEnabled && det.haptic != false) {
                                HapticUtils.performHapticFeedback(this)
                            }
                            // The first ";"-separated field is parsed as an int; non-numbers and
                            // values outside 0..1 become 0. Examples: "1;x" gives 1, "5" gives 0,
                            // and null gives 0. lastTouchY is not moved here, so the first switch
                            // check afterwards measures from the touch-down point.
                            val actionStr = det.action ?: "0"
                            val primaryActionStr =
                                if (actionStr.contains(";")) actionStr.split(";").firstOrNull() else actionStr
                            val intentType = primaryActionStr?.toIntOrNull() ?: 0
                            OverlayService.show(this, intentType.takeIf { it in 0..1 } ?: 0)
                            isTriggered = true
                        }
                    } else {
                        if (isTriggered) {
                            // Every move after the trigger forwards the pointer position to
                            // OverlayService.
                            OverlayService.updateHoverPosition(event.rawX, event.rawY)
                        }
                        // Outside the grid, vertical travel since lastTouchY builds up until it
                        // passes the hysteresis, then switches to the other table unless it is
                        // already active. Inside the grid, lastTouchY follows the finger, so
                        // movement there never builds into a switch.
                        if (!OverlayService.isPointerInsideGrid()) {
                            if (dyDelta < -hysteresis && OverlayService.activeTable != 1 && config.swipeUpEnabled) {
                                triggeredGesture = GESTURE_UP; lastTouchY = event.rawY
                                if (hapticEnabled && det.haptic != false) {
                                    HapticUtils.performHapticFeedback(this)
                                }
                                OverlayService.show(this, 1)
                            } else if (dyDelta > hysteresis && OverlayService.activeTable != 0 && config.swipeDownEnabled) {
                                triggeredGesture = GESTURE_DOWN; lastTouchY = event.rawY
                                if (hapticEnabled && det.haptic != false) {
                                    HapticUtils.performHapticFeedback(this)
                                }
                                OverlayService.show(this, 0)
                            }
                        } else {
                            lastTouchY = event.rawY
                        }
                    }
                    // Consuming every move keeps the rest of the gesture coming to this strip.
                    true
                }

                MotionEvent.ACTION_UP -> {
                    if (isTriggered) {
                        // Only a triggered gesture passes the lift point and pure mode to
                        // OverlayService; an untriggered touch just resets.
                        OverlayService.onFingerLifted(event.rawX, event.rawY, pureMode)
                    }
                    triggeredGesture = GESTURE_NONE; isTriggered = false; true
                }

                MotionEvent.ACTION_CANCEL -> {
                    // A cancelled gesture hides the overlay instead of delivering a lift.
                    if (isTriggered) OverlayService.hide(this)
                    triggeredGesture = GESTURE_NONE; isTriggered = false; true
                }

                else -> false
            }
        }
    }

    /**
     * Holds the latest collected config; it stays null until the first emission, which is why the
     * rebuild handlers skip on null.
     */
    internal var currentConfig: DetectorConfig? = null
    private var collectorJob: Job? = null

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // The screen size can change with the configuration, so the strips are rebuilt from the
        // stored config.
        currentConfig?.let { updateDetectorViews(it) }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Only ACTION_STOP stops the service. Any other intent, including a null one from a sticky
        // restart, keeps it running and collects (again), so a database reopened after a restore is
        // observed.
        if (intent?.action == ACTION_STOP) {
            stopSelf()
            return START_NOT_STICKY
        }
        observeDetectors()
        return START_STICKY
    }

    override fun onDestroy() {
        try {
            // The listener is unregistered and the scope cancelled before the windows are removed,
            // so no rebuild can add new windows afterwards.
            displayManager.unregisterDisplayListener(displayListener)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        serviceScope.cancel()
        removeAllViews()
        super.onDestroy()
    }

    /**
     * Binding is refused; the service is driven only through the start and stop intents.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val NOTIFICATION_ID = 1002
        const val ACTION_START = "net.sybetec.quickdraw.action.START_DETECTOR"
        const val ACTION_STOP = "net.sybetec.quickdraw.action.STOP_DETECTOR"

        /**
         * Values held in triggeredGesture; up is negative and down positive, matching the sign of
         * dy.
         */
        private const val GESTURE_NONE = 0
        private const val GESTURE_UP = -1
        private const val GESTURE_DOWN = 1
        private const val GESTURE_IN = 2

        fun start(context: Context) {
            // A service launched this way must call startForeground promptly, which onCreate does.
            context.startForegroundService(
                Intent(
                    context,
                    EdgeDetectorService::class.java
                ).apply { action = ACTION_START })
        }

        fun stop(context: Context) {
            // Stopping goes through onStartCommand, which calls stopSelf on seeing ACTION_STOP.
            context.startService(Intent(context, EdgeDetectorService::class.java).apply {
                action =
                    ACTION_STOP
            })
        }
    }

    /**
     * One immutable snapshot per emission, so all strips in a rebuild share the same settings.
     * thresholdDp is in dp, while triggerThicknessPx is already in px.
     */
    internal data class DetectorConfig(
        val detectors: List<BorderDetectorEntity>,
        val enabled: Boolean,
        val thresholdDp: Int,
        val hapticEnabled: Boolean,
        val pureSwipeMode: Boolean,
        val swipeInEnabled: Boolean,
        val swipeUpEnabled: Boolean,
        val swipeDownEnabled: Boolean,
        val triggerThicknessPx: Int,
    )
}
