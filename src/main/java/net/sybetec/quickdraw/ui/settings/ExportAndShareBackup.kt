/*
 * Exports the settings backup to a file, opens a share chooser for it as JSON, and reports the
 * outcome with a toast.
 */
package net.sybetec.quickdraw.ui.settings

import android.content.Context
import android.content.Intent
import android.widget.Toast
import net.sybetec.quickdraw.data.backup.BackupManager

suspend fun exportAndShareBackup(
    backupManager: BackupManager,
    context: Context,
) {
    val result = backupManager.exportToFileAndGetUri()
    // A null result from the export means failure, and only the error toast is shown.
    if (result != null) {
        val (file, uri) = result
        val shareIntent = Intent(Intent.ACTION_SEND).apply {
            type = "application/json"
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_SUBJECT, "QuickDraw Launcher Settings Backup")
            putExtra(Intent.EXTRA_TEXT, "QuickDraw Launcher backup file: ${file.name}")
            // Lets the app picked in the chooser read the content URI.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        context.startActivity(
            Intent.createChooser(shareIntent, "Export QuickDraw Settings").apply {
                // Lets startActivity work even when the context is not an Activity.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
        )
        // Shown as soon as the chooser opens, not after a share completes.
        Toast.makeText(context, "Backup saved to Downloads and ready to share!", Toast.LENGTH_LONG).show()
    } else {
        Toast.makeText(context, "Failed to export settings", Toast.LENGTH_SHORT).show()
    }
}
