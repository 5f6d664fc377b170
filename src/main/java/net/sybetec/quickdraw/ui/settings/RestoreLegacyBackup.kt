/*
 * Tries to restore settings from a legacy backup folder and, if that fails, asks the user to pick
 * a backup file instead.
 */
package net.sybetec.quickdraw.ui.settings

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import java.io.File
import net.sybetec.quickdraw.data.backup.BackupManager

suspend fun restoreLegacyBackup(
    backupManager: BackupManager,
    backupDir: File,
    context: Context,
    restoreFileLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
) {
    val restored = backupManager.restoreFromLegacyBackupDir(backupDir)
    if (restored) {
        Toast.makeText(context, "QuickDraw backup restored successfully!", Toast.LENGTH_LONG).show()
    } else {
        restoreFileLauncher.launch(arrayOf("application/json", "text/*", "*/*"))
    }
}
