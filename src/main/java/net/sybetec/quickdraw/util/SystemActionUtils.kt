/*
 * Maps integer action type codes to device actions and icons. ALL_SYSTEM_ACTIONS lists the
 * selectable actions, executeSystemAction sends a code to the accessibility service, a settings
 * intent, the audio manager or the torch, and getIconForType returns the matching icon. Navigation
 * actions go through QuickDrawAccessibilityService first, and home, notifications and quick
 * settings fall back to other routes when it reports failure. Torch state lives in this object's
 * fields, shared between toggleTorch and a CameraManager callback that ensureTorchCallback
 * registers once. Failures caught inside a branch come back as false rather than as an exception.
 */
package net.sybetec.quickdraw.util

import android.content.Context
import android.content.Intent
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.AudioManager
import android.os.Build
import android.provider.Settings
import android.util.Log
import android.widget.Toast

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Apps
import androidx.compose.material.icons.filled.Bluetooth
import androidx.compose.material.icons.filled.FlashlightOn
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.PowerSettingsNew
import androidx.compose.material.icons.filled.Screenshot
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.VerticalSplit
import androidx.compose.material.icons.filled.ViewCarousel
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material.icons.filled.Wifi
import androidx.compose.ui.graphics.vector.ImageVector
import net.sybetec.quickdraw.model.CellType
import net.sybetec.quickdraw.service.QuickDrawAccessibilityService

/**
 * Utility for system controls such as the torch, navigation actions
 * and system panels.
 */
object SystemActionUtils {
    /**
     * Each type here is either a CellType value or a raw code that executeSystemAction and
     * getIconForType also match on, so a new entry needs a branch in both; the icon given here
     * duplicates the one getIconForType returns.
     */
    val ALL_SYSTEM_ACTIONS = listOf(
        SystemActionItem("torch", 27, "Torch / Flashlight", "Toggle device LED flashlight", Icons.Default.FlashlightOn),
        SystemActionItem("back", CellType.SYSTEM_BACK.value, "Back", "Simulate hardware/gesture back", Icons.AutoMirrored.Filled.ArrowBack),
        SystemActionItem("home", CellType.HOME.value, "Home", "Go to home screen", Icons.Default.Home),
        SystemActionItem("recents", CellType.SYSTEM_RECENTS.value, "Recent Apps", "Show recent apps switcher", Icons.Default.ViewCarousel),
        SystemActionItem("split_screen", 42, "Split Screen", "Toggle multi-window split screen", Icons.Default.VerticalSplit),
        SystemActionItem("notifications", CellType.SYSTEM_NOTIFICATIONS.value, "Notifications", "Expand notification shade", Icons.Default.Notifications),
        SystemActionItem("quick_settings", CellType.SYSTEM_QUICK_SETTINGS.value, "Quick Settings", "Expand quick settings panel", Icons.Default.Settings),
        SystemActionItem("lock_screen", 43, "Lock Screen", "Lock the screen immediately", Icons.Default.Lock),
        SystemActionItem("power_dialog", 45, "Power Menu", "Open restart/power off dialog", Icons.Default.PowerSettingsNew),
        SystemActionItem("screenshot", 47, "Take Screenshot", "Capture screen", Icons.Default.Screenshot),
        SystemActionItem("volume", 34, "Volume Slider", "Show volume adjustment panel", Icons.Default.VolumeUp),
        SystemActionItem("wifi_panel", 25, "Wi-Fi Settings", "Open Wi-Fi / Internet panel", Icons.Default.Wifi),
        SystemActionItem("bluetooth_settings", 28, "Bluetooth Settings", "Open Bluetooth connections", Icons.Default.Bluetooth)
    )
    /**
     * Set only after registerTorchCallback succeeds, so a failed registration is retried on the
     * next toggle.
     */
    private var isTorchCallbackRegistered = false
    /**
     * Last known torch state, written by toggleTorch after setTorchMode returns and by the
     * callback when the torch changes elsewhere; starts false.
     */
    internal var isTorchOn = false
    /**
     * Camera whose torch is toggled, chosen on the first toggleTorch and then kept; while it is
     * null the callback accepts reports from any camera.
     */
    internal var torchCameraId: String? = null

    /**
     * Registers one TorchCallback the first time the torch is toggled, so isTorchOn follows torch
     * changes made outside this object.
     */
    private fun ensureTorchCallback(context: Context) {
        if (isTorchCallbackRegistered) return
        try {
            val cameraManager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
            cameraManager.registerTorchCallback(object : CameraManager.TorchCallback() {
                override fun onTorchModeChanged(cameraId: String, enabled: Boolean) {
                    // Update state when callback fires
                    if (torchCameraId == null || cameraId == torchCameraId) {
                        // Before a torch camera is chosen, any camera's report sets the state;
                        // afterwards only the chosen camera's reports count.
                        isTorchOn = enabled
                    }
                }

                // An unavailable torch, for example while another app holds that camera, is
                // treated as off, so the next toggle tries to turn it on.
                override fun onTorchModeUnavailable(cameraId: String) {
                    if (cameraId == torchCameraId) {
                        isTorchOn = false
                    }
                }
            }, null)
            isTorchCallbackRegistered = true
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Flips the torch on the chosen camera and returns true once setTorchMode accepts the request.
     * Example: with isTorchOn false it calls setTorchMode(id, true) and then stores true. It
     * returns false when there is no camera or the camera call throws.
     */
    fun toggleTorch(context: Context): Boolean {
        try {
            ensureTorchCallback(context)
            val cameraManager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
            // Prefer the first camera that reports FLASH_INFO_AVAILABLE; if none does, use the
            // first camera of any kind, whose setTorchMode may then throw and yield false.
            if (torchCameraId == null) {
                // Find a camera that has a flash
                torchCameraId = cameraManager.cameraIdList.firstOrNull { id ->
                    val characteristics = cameraManager.getCameraCharacteristics(id)
                    characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE) == true
                }
                if (torchCameraId == null) {
                    torchCameraId = cameraManager.cameraIdList.firstOrNull()
                }
            }
            // An empty camera list leaves the id null and returns false here.
            val cameraId = torchCameraId ?: return false
            
            val nextState = !isTorchOn
            cameraManager.setTorchMode(cameraId, nextState)
            // Reached only if setTorchMode did not throw, so a failed call leaves isTorchOn
            // unchanged.
            isTorchOn = nextState
            return true
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return false
    }

    /**
     * Executes a system action with a given type and optional payload string.
     * Returns true if successful or initiated.
     */
    fun executeSystemAction(context: Context, type: Int, actionPayload: String? = null): Boolean {
        // Logs whether the accessibility service is running, because many branches return false
        // without it.
        Log.d("SystemActionUtils", "executeSystemAction type=$type, a11yRunning=${QuickDrawAccessibilityService.isRunning()}")
        // EMPTY and BACK also map to back and RECENT_APPS to recents; any code not listed returns
        // false.
        return when (type) {
            // Back
            CellType.EMPTY.value, CellType.BACK.value, CellType.SYSTEM_BACK.value -> {
                val a11Result = QuickDrawAccessibilityService.performBack()
                // The toast appears only when the service is not running; a running service that
                // fails the action returns false without a message.
                if (!a11Result && !QuickDrawAccessibilityService.isRunning()) {
                    Toast.makeText(context, "QuickDraw: Please enable Accessibility in Settings", Toast.LENGTH_SHORT).show()
                }
                a11Result
            }
            // Home
            CellType.HOME.value -> {
                if (QuickDrawAccessibilityService.performHome()) {
                    true
                } else {
                    // Fallback when the accessibility service cannot go home: start the
                    // home-category activity, with NEW_TASK because the context need not be an
                    // Activity.
                    try {
                        val intent = Intent(Intent.ACTION_MAIN).apply {
                            addCategory(Intent.CATEGORY_HOME)
                            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        }
                        context.startActivity(intent)
                        true
                    } catch (e: Exception) {
                        false
                    }
                }
            }
            // Recent apps
            CellType.RECENT_APPS.value, CellType.SYSTEM_RECENTS.value -> {
                val a11Result = QuickDrawAccessibilityService.performRecents()
                if (!a11Result && !QuickDrawAccessibilityService.isRunning()) {
                    Toast.makeText(context, "QuickDraw: Please enable Accessibility in Settings", Toast.LENGTH_SHORT).show()
                }
                a11Result
            }
            // Split screen, lock screen, power menu and screenshot use only the accessibility
            // service, with no fallback and no toast, so they return whatever the service returns.
            42 -> {
                QuickDrawAccessibilityService.performSplitScreen()
            }
            43 -> {
                QuickDrawAccessibilityService.performLockScreen()
            }
            CellType.SYSTEM_NOTIFICATIONS.value -> {
                if (QuickDrawAccessibilityService.performNotifications()) {
                    true
                } else {
                    try {
                        // Fallback by reflection on StatusBarManager, obtained as the "statusbar"
                        // service; any exception, such as a missing method or denied access,
                        // yields false.
                        val statusBarService = context.getSystemService("statusbar")
                        val statusbarManager = Class.forName("android.app.StatusBarManager")
                        statusbarManager.getMethod("expandNotificationsPanel").invoke(statusBarService)
                        true
                    } catch (e: Exception) {
                        false
                    }
                }
            }
            CellType.SYSTEM_QUICK_SETTINGS.value -> {
                if (QuickDrawAccessibilityService.performQuickSettings()) {
                    true
                } else {
                    // Same reflective fallback as notifications, but it calls expandSettingsPanel.
                    try {
                        val statusBarService = context.getSystemService("statusbar")
                        val statusbarManager = Class.forName("android.app.StatusBarManager")
                        statusbarManager.getMethod("expandSettingsPanel").invoke(statusBarService)
                        true
                    } catch (e: Exception) {
                        false
                    }
                }
            }
            45 -> {
                QuickDrawAccessibilityService.performPowerDialog()
            }
            47 -> {
                QuickDrawAccessibilityService.performTakeScreenshot()
            }
            // ADJUST_SAME leaves the volume level unchanged, so FLAG_SHOW_UI only brings up the
            // system volume panel; this branch returns true without checking any result.
            34 -> {
                val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                // Show volume UI panel
                audioManager.adjustVolume(AudioManager.ADJUST_SAME, AudioManager.FLAG_SHOW_UI)
                true
            }
            25 -> {
                // From Android 10 (API Q) this opens the floating Internet connectivity panel, and
                // older versions open the full Wi-Fi settings screen; if startActivity throws, the
                // branch returns false.
                val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    Intent(Settings.Panel.ACTION_INTERNET_CONNECTIVITY)
                } else {
                    Intent(Settings.ACTION_WIFI_SETTINGS)
                }
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                try {
                    context.startActivity(intent)
                    true
                } catch (e: Exception) {
                    false
                }
            }
            // Opens Bluetooth settings the same way, with NEW_TASK for a context that is not an
            // Activity.
            28 -> {
                val intent = Intent(Settings.ACTION_BLUETOOTH_SETTINGS)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                try {
                    context.startActivity(intent)
                    true
                } catch (e: Exception) {
                    false
                }
            }
            // The result is toggleTorch's: true once setTorchMode accepted the change.
            27 -> {
                toggleTorch(context)
            }
            else -> false
        }
    }

    /**
     * Gets a default Vector icon representing the requested system action type.
     */
    fun getIconForType(type: Int): ImageVector {
        // Covers the codes handled by executeSystemAction, plus GRID_FOLDER, which has no action
        // branch; any other code gets the generic Apps icon.
        return when (type) {
            CellType.GRID_FOLDER.value -> Icons.Default.Folder
            CellType.EMPTY.value, CellType.BACK.value, CellType.SYSTEM_BACK.value -> Icons.AutoMirrored.Filled.ArrowBack
            CellType.HOME.value -> Icons.Default.Home
            CellType.RECENT_APPS.value, CellType.SYSTEM_RECENTS.value -> Icons.Default.ViewCarousel
            42 -> Icons.Default.VerticalSplit
            43 -> Icons.Default.Lock
            CellType.SYSTEM_NOTIFICATIONS.value -> Icons.Default.Notifications
            CellType.SYSTEM_QUICK_SETTINGS.value -> Icons.Default.Settings
            45 -> Icons.Default.PowerSettingsNew
            47 -> Icons.Default.Screenshot
            34 -> Icons.Default.VolumeUp
            25 -> Icons.Default.Wifi
            28 -> Icons.Default.Bluetooth
            27 -> Icons.Default.FlashlightOn
            else -> Icons.Default.Apps
        }
    }
}
