/*
 * Exposes system global actions such as back, home, recents, notifications, quick settings, split
 * screen, lock, power dialog and screenshot as static calls backed by the connected accessibility
 * service. The service stores itself in the companion's instance field when connected and clears
 * it on destroy. Each perform function reads that field, calls performGlobalAction with its
 * matching constant, logs the outcome and returns false when no instance is set. Events and
 * interruptions are ignored, so the field is the only state.
 */
package net.sybetec.quickdraw.service

import android.accessibilityservice.AccessibilityService
import android.util.Log
import android.view.accessibility.AccessibilityEvent

/**
 * 轻量级无障碍服务 —— 仅用于触发系统全局动作
 */
class QuickDrawAccessibilityService : AccessibilityService() {

    companion object {
        private const val TAG = "QuickDrawA11y"

        /** 当前运行的无障碍实例 */
        var instance: QuickDrawAccessibilityService? = null
            /**
             * Only onServiceConnected and onDestroy write this, so outside callers can read it but
             * cannot replace it.
             */
            private set

        // ── 全局动作封装 ──

        fun performBack(): Boolean {
            // The field is read once into a local, so the null check and the call use the same
            // object even if onDestroy clears the field in between.
            val inst = instance
            val result = inst?.performGlobalAction(GLOBAL_ACTION_BACK) ?: false
            Log.d(TAG, "performBack -> inst=$inst, result=$result")
            return result
        }

        fun performHome(): Boolean {
            val inst = instance
            val result = inst?.performGlobalAction(GLOBAL_ACTION_HOME) ?: false
            Log.d(TAG, "performHome -> inst=$inst, result=$result")
            return result
        }

        fun performRecents(): Boolean {
            val inst = instance
            val result = inst?.performGlobalAction(GLOBAL_ACTION_RECENTS) ?: false
            Log.d(TAG, "performRecents -> inst=$inst, result=$result")
            return result
        }

        fun performNotifications(): Boolean {
            val inst = instance
            val result = inst?.performGlobalAction(GLOBAL_ACTION_NOTIFICATIONS) ?: false
            Log.d(TAG, "performNotifications -> inst=$inst, result=$result")
            return result
        }

        fun performQuickSettings(): Boolean {
            val inst = instance
            val result = inst?.performGlobalAction(GLOBAL_ACTION_QUICK_SETTINGS) ?: false
            Log.d(TAG, "performQuickSettings -> inst=$inst, result=$result")
            return result
        }

        fun performSplitScreen(): Boolean {
            val inst = instance
            val result = inst?.performGlobalAction(GLOBAL_ACTION_TOGGLE_SPLIT_SCREEN) ?: false
            Log.d(TAG, "performSplitScreen -> inst=$inst, result=$result")
            return result
        }

        fun performLockScreen(): Boolean {
            val inst = instance
            val result = inst?.performGlobalAction(GLOBAL_ACTION_LOCK_SCREEN) ?: false
            Log.d(TAG, "performLockScreen -> inst=$inst, result=$result")
            return result
        }

        fun performPowerDialog(): Boolean {
            val inst = instance
            val result = inst?.performGlobalAction(GLOBAL_ACTION_POWER_DIALOG) ?: false
            Log.d(TAG, "performPowerDialog -> inst=$inst, result=$result")
            return result
        }

        fun performTakeScreenshot(): Boolean {
            val inst = instance
            val result = inst?.performGlobalAction(GLOBAL_ACTION_TAKE_SCREENSHOT) ?: false
            Log.d(TAG, "performTakeScreenshot -> inst=$inst, result=$result")
            return result
        }

        /**
         * True only between connection and destroy, which is the window in which the perform
         * functions can succeed.
         */
        fun isRunning(): Boolean = instance != null
    }

    override fun onServiceConnected() {
        super.onServiceConnected()
        // Until this runs, every perform function returns false without reaching the system.
        instance = this
        Log.i(TAG, "QuickDraw Accessibility Service connected successfully! instance=$this")
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        // 本服务仅提供全局动作能力，不需要处理具体事件
    }

    override fun onInterrupt() {
        // 无障碍服务被中断时的回调
    }

    override fun onDestroy() {
        super.onDestroy()
        // After this, the perform functions fall back to returning false instead of calling a
        // destroyed service.
        instance = null
    }
}
