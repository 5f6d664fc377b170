package net.sybetec.quickdraw.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

import net.sybetec.quickdraw.data.preferences.QuickDrawPreferences

/**
 * 开机自启广播接收器
 */
class BootReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        // A null intent or any other action does nothing.
        if (intent?.action == Intent.ACTION_BOOT_COMPLETED ||
            intent?.action == Intent.ACTION_MY_PACKAGE_REPLACED) {

            val preferences = QuickDrawPreferences(context)
            // The preference read suspends, so it runs on IO in a scope not tied to the receiver;
            // onReceive returns first, and goAsync keeps the broadcast open until the read is done.
            val pendingResult = goAsync()
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    // Takes only the current stored value, then stops collecting.
                    val enabled = preferences.isServiceEnabledFlow.first()
                    if (enabled) {
                        EdgeDetectorService.start(context)
                    }
                } finally {
                    pendingResult.finish()
                }
            }
        }
    }
}
