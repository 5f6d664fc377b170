package net.sybetec.quickdraw.data.backup

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

class BackupManager(private val context: Context) {

    private val db = AppsTablesDatabase.db

    suspend fun restoreFromLegacySqliteFile(backupFile: File): Boolean = withContext(Dispatchers.IO) {
        try {
            // A missing or unreadable file returns false before the open database is closed, so
            // nothing is touched.
            if (!backupFile.exists() || !backupFile.canRead()) return@withContext false

            val targetDbFile = context.getDatabasePath("apps_tables")
            targetDbFile.parentFile?.mkdirs()

            // Close the open database before its file is overwritten
            db.close()

            FileInputStream(backupFile).use { inputStream ->
                FileOutputStream(targetDbFile).use { outputStream ->
                    inputStream.channel.transferTo(0, inputStream.channel.size(), outputStream.channel)
                }
            }

            true
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    suspend fun restoreFromLegacyBackupDir(backupDir: File): Boolean = withContext(Dispatchers.IO) {
        var sqliteRestored = false
        val sqliteFile = File(backupDir, "apps_tables")

        if (sqliteFile.exists()) {
            sqliteRestored = restoreFromLegacySqliteFile(sqliteFile)
        }

        val prefsBackupDir = File(backupDir, "shared_prefs_bkp")

        if (prefsBackupDir.exists()) {
            restorePreferencesFromLegacyBackup(prefsBackupDir)
        }

        // Only the database result is reported; preferences are restored whenever their folder
        // exists, even if the database step failed.
        sqliteRestored
    }

    private suspend fun restorePreferencesFromLegacyBackup(backupDir: File) {
        // Each file name without its extension names the preferences to fill, e.g. "settings.xml"
        // fills "settings".
        backupDir.listFiles()?.forEach { backupFile ->
            val prefs = context.getSharedPreferences(backupFile.nameWithoutExtension, Context.MODE_PRIVATE)

            // Clearing first means keys absent from the backup do not survive the restore.
            prefs.edit().clear().apply()

            val editor = prefs.edit()

            backupFile.readText().split("\n").forEach { line ->
                if (line.isBlank()) return@forEach
                // Lines look like "volume<->I<->7", which stores int 7 under "volume". Unknown
                // type tags and unparsable numbers are skipped, and a boolean without "T" becomes
                // false.
                val parts = line.split("<->")
                if (parts.size < 2) return@forEach

                val key = parts[0]

                when (parts[1]) {
                    "B" -> editor.putBoolean(key, parts.getOrNull(2) == "T")
                    "F" -> parts.getOrNull(2)?.toFloatOrNull()?.let { editor.putFloat(key, it) }
                    "I" -> parts.getOrNull(2)?.toIntOrNull()?.let { editor.putInt(key, it) }
                    "L" -> parts.getOrNull(2)?.toLongOrNull()?.let { editor.putLong(key, it) }
                    "S" -> editor.putString(key, parts.getOrNull(2))
                }
            }

            editor.apply()
        }
    }

    // --- Disabled backup/restore ---

    @Suppress("unused")
    suspend fun restoreLegacyData(): Boolean = false

    @Suppress("unused")
    suspend fun backup(interestingInfoProcFiles: List<String>, interestingInfoDbFiles: List<String>): Boolean = false

    @Suppress("unused")
    suspend fun backupOnBootTrigger(bootTriggerCreatedFlagFile: File?): Boolean = false
}
