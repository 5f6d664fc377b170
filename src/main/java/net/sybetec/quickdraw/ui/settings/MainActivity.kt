/*
 * Entry activity for the settings UI. On Android 13 and later it first asks for notification
 * permission. It then launches a lifecycle coroutine that runs in order: rebuild a missing or
 * undersized database from a legacy backup or bundled asset, restore first-run settings, and start
 * the edge detector service if it is enabled. Meanwhile it shows the settings screen at once,
 * optionally opened on a table cell taken from the intent extras.
 */
package net.sybetec.quickdraw.ui.settings

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import net.sybetec.quickdraw.data.backup.BackupManager
import net.sybetec.quickdraw.data.db.AppDatabase
import net.sybetec.quickdraw.data.preferences.QuickDrawPreferences
import net.sybetec.quickdraw.service.EdgeDetectorService
import net.sybetec.quickdraw.ui.theme.QuickDrawTheme

class MainActivity : ComponentActivity() {
    /**
     * Registered as a property so the launcher exists before the activity starts, which
     * registerForActivityResult requires. The result callback is empty, so a denial has no effect
     * here.
     */
    private val requestNotificationPermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU), so older
        // versions skip the request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.POST_NOTIFICATIONS
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            requestNotificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
        // -1 is returned when an extra is absent; all three values go unchanged to SettingsScreen.
        val editTable = intent.getIntExtra("edit_table", -1)
        val editRow = intent.getIntExtra("edit_row", -1)
        val editCol = intent.getIntExtra("edit_col", -1)
        // The work runs in lifecycleScope, so it is cancelled if the activity is destroyed.
        lifecycleScope.launch {
            val prefs = QuickDrawPreferences(this@MainActivity)
            val dbFile = getDatabasePath(AppDatabase.DATABASE_NAME)
            val restoreManager = BackupManager(this@MainActivity)

            // Database missing or too small: restore from a legacy backup, else from the bundled asset
            if (!dbFile.exists() || dbFile.length() < 1000) {
                val quickDrawDbFile = File(
                    "/sdcard/QuickDraw/backups/apps_tables"
                )
                val swiftOpenDbFile = File(
                    "/sdcard/SwiftOpen/backups/apps_tables"
                )
                // The QuickDraw backup is preferred over the SwiftOpen one. Each must be larger
                // than 1000 bytes, so a 512-byte file is skipped.
                val legacySqliteDb = when {
                    quickDrawDbFile.exists() && quickDrawDbFile.length() > 1000 -> quickDrawDbFile
                    swiftOpenDbFile.exists() && swiftOpenDbFile.length() > 1000 -> swiftOpenDbFile
                    else -> null
                }
                if (legacySqliteDb != null) {
                    restoreManager.restoreFromLegacySqliteFile(legacySqliteDb)
                } else {
                    restoreManager.restoreDatabaseFromAsset()
                }
                // Runs after either database restore, so bundled preferences are written whenever
                // the database was rebuilt.
                restoreManager.restorePreferencesFromAsset()
            }

            // Not initialized yet: restore settings from a legacy preferences backup if one is readable
            if (!prefs.isInitializedFlow.first()) {
                val quickDrawPrefsFile = File(
                    "/sdcard/QuickDraw/backups/shared_prefs_bkp"
                )
                val swiftOpenPrefsFile = File(
                    "/sdcard/SwiftOpen/backups/shared_prefs_bkp"
                )
                // There is no size check here, and the SwiftOpen file is the fallback without
                // being checked, so the condition below decides whether anything is restored.
                val legacyPrefsBackup = when {
                    quickDrawPrefsFile.exists() && quickDrawPrefsFile.canRead() -> quickDrawPrefsFile
                    else -> swiftOpenPrefsFile
                }
                if (legacyPrefsBackup.exists() && legacyPrefsBackup.canRead()) {
                    restoreManager.restorePreferencesFromLegacyBackup(legacyPrefsBackup)
                }
                // Set even when no legacy backup was found, so this block runs only while the flag
                // is unset.
                prefs.setInitialized()
            }
            // Read after the restores above, so a value restored from a backup or asset decides
            // whether the service starts.
            val isServiceEnabled = prefs.isServiceEnabledFlow.first()
            if (isServiceEnabled) {
                EdgeDetectorService.start(this@MainActivity)
            }
        }
        // Composed immediately, while the restore coroutine may still be running.
        setContent {
            QuickDrawTheme {
                SettingsScreen(
                    editTable = editTable,
                    editRow = editRow,
                    editCol = editCol
                )
            }
        }
    }
}
