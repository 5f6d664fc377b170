/*
 * Runs app-wide setup when the process starts. It moves old preference storage, registers the
 * notification channel, then starts a background IO coroutine. That coroutine restores grid data
 * from a backup folder when the grid is empty, and starts the edge detector service if the stored
 * setting is on. The channel is created before the coroutine launches, so it already exists by the
 * time the service is started.
 */
package net.sybetec.quickdraw

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import net.sybetec.quickdraw.data.backup.BackupManager
import net.sybetec.quickdraw.data.db.AppDatabase
import net.sybetec.quickdraw.data.preferences.QuickDrawPreferences
import net.sybetec.quickdraw.service.EdgeDetectorService

/**
 * Application entry point for QuickDraw.
 */
class QuickDrawApplication : Application() {

    companion object {
        const val NOTIFICATION_CHANNEL_ID = "quickdraw_service_channel"
        const val NOTIFICATION_CHANNEL_NAME = "QuickDraw Active Service"
    }

    override fun onCreate() {
        super.onCreate()

        // Called before the preferences object is built below, so that object reads whatever the
        // migration leaves in place.
        QuickDrawPreferences.migrateLegacyPreferencesFile(this)

        // Create notification channel for the service
        createNotificationChannel()
        val db = AppDatabase.getInstance(this)
        val prefs = QuickDrawPreferences(this)

        CoroutineScope(Dispatchers.IO).launch {
            db.borderDetectorDao().getCount()

            // Prefer the new backup location, fall back to the legacy one
            val newBackupDir = File("/sdcard/QuickDraw/backups")
            val oldBackupDir = File("/sdcard/SwiftOpen/backups")
            // The new folder is used only when it holds an apps_tables entry. Otherwise the old
            // folder is chosen even if it does not exist, and the later check then skips the
            // restore.
            val backupDir = if (newBackupDir.exists() && File(newBackupDir, "apps_tables").exists()) newBackupDir
                            else oldBackupDir

            val cellCount = db.gridCellDao().getCount()

            // The restore runs only on an empty grid, such as a count of 0 after a fresh install,
            // so existing cells are not overwritten on later starts.
            if (cellCount == 0 && backupDir.exists() && File(backupDir, "apps_tables").exists()) {
                val backupManager = BackupManager(this@QuickDrawApplication)
                backupManager.restoreFromLegacyBackupDir(backupDir)
            }

            // Failures while reading the setting or starting the service are printed, not
            // rethrown, so they do not propagate out of the coroutine.
            try {
                if (prefs.isServiceEnabledFlow.first()) {
                    EdgeDetectorService.start(this@QuickDrawApplication)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private fun createNotificationChannel() {
        // IMPORTANCE_LOW posts notifications on this channel without sound.
        val channel = NotificationChannel(
            NOTIFICATION_CHANNEL_ID,
            NOTIFICATION_CHANNEL_NAME,
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "Keeps QuickDraw edge detectors active in the background"
            setShowBadge(false)
        }

        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.createNotificationChannel(channel)
    }
}
