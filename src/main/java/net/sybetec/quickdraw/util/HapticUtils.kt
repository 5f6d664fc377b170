/*
 * Plays one short click vibration through whichever vibrator service the running Android version
 * provides, and catches any exception so vibrator problems do not reach the caller.
 */
package net.sybetec.quickdraw.util

import android.content.Context
import android.os.Build
import android.os.CombinedVibration
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager

/**
 * Utility to trigger system haptic feedback (vibration) consistently.
 */
object HapticUtils {
    fun performHapticFeedback(context: Context) {
        try {
            // From Android 12 (API S) the VibratorManager plays a predefined click on all
            // vibrators at once; older versions fall back to a 25 ms one-shot on the single
            // Vibrator.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val vibratorManager = context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager
                val effect = VibrationEffect.createPredefined(VibrationEffect.EFFECT_CLICK)
                vibratorManager?.vibrate(CombinedVibration.createParallel(effect))
            } else {
                val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
                val effect = VibrationEffect.createOneShot(25, VibrationEffect.DEFAULT_AMPLITUDE)
                vibrator?.vibrate(effect)
            }
        } catch (e: Exception) {
            // Silent catch
        }
    }
}
