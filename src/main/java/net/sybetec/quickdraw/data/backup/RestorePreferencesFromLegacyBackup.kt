/*
 * Restores launcher settings from an old backup file that holds a Java-serialized map, writing
 * them into QuickDrawPreferences. Deserialization only accepts the listed classes. Each known
 * legacy key is then read as a number, a string or a boolean and passed to a setter. A top-level
 * object that is not a map returns false, and any exception is printed and also returns false.
 */
package net.sybetec.quickdraw.data.backup

import java.io.File
import java.io.FileInputStream
import java.io.InvalidClassException
import java.io.ObjectInputStream
import java.io.ObjectStreamClass

import net.sybetec.quickdraw.data.preferences.QuickDrawPreferences

/**
 * Exact class names allowed during deserialization; subclasses and other collection types are not
 * accepted.
 */
private val legacyBackupClasses = setOf(
    "java.util.HashMap", "java.util.LinkedHashMap", "java.util.TreeMap",
    "java.util.HashSet", "java.util.LinkedHashSet", "java.util.TreeSet",
    "java.lang.String", "java.lang.Boolean", "java.lang.Number",
    "java.lang.Integer", "java.lang.Long", "java.lang.Float", "java.lang.Double",
    "java.lang.Short", "java.lang.Byte"
)

suspend fun restorePreferencesFromLegacyBackup(prefsFile: File, manager: BackupManager): Boolean = try {
        // The file stream has its own use, so it is closed even when the header read throws.
        FileInputStream(prefsFile).use { fileStream -> object : ObjectInputStream(fileStream) {
            override fun resolveClass(desc: ObjectStreamClass): Class<*> {
                // This runs for each class descriptor in the stream, so one nested value of an
                // unlisted type aborts the whole restore through the catch below.
                if (desc.name !in legacyBackupClasses) {
                    throw InvalidClassException(desc.name, "Unexpected class in preferences backup")
                }
                return super.resolveClass(desc)
            }
        }.use { inputStream ->
            val prefsMap = inputStream.readObject() as? Map<String, Any?> ?: return false
            val qdPrefs = QuickDrawPreferences(manager.context)
            // A string such as "4" parses to 4, while "four" becomes null.
            val rows = when (val value = prefsMap["numberOfRows"]) {
                is Number -> value.toInt()
                is String -> value.toIntOrNull()
                else -> null
            }
            val columns = when (val value = prefsMap["numberOfColumns"]) {
                is Number -> value.toInt()
                is String -> value.toIntOrNull()
                else -> null
            }
            // Rows and columns are only written together, so if either one is missing, neither is
            // changed.
            if (rows != null && columns != null) {
                qdPrefs.setGridDimensions(rows, columns)
            }
            val noLabels = prefsMap["no_labels"]
            // The legacy flag is inverted, so true means labels were hidden.
            if (noLabels is Boolean) {
                qdPrefs.setShowLabels(!noLabels)
            } else if (noLabels is String) {
                qdPrefs.setShowLabels(!noLabels.toBoolean())
            }
            val hapticFeedback = prefsMap["haptic_feedback"]
            if (hapticFeedback is String) {
                // Any haptic string other than "none" turns haptics on.
                qdPrefs.setHapticEnabled(hapticFeedback != "none")
            }
            val transparency = when (val value = prefsMap["launcher_transparency"]) {
                is Number -> value.toInt()
                is String -> value.toIntOrNull()
                else -> null
            }
            // For example, 30 becomes 0.3 and gives opacity 0.7, while 150 is clamped to 1 and
            // gives 0.0.
            if (transparency != null) {
                // Legacy value is a transparency percentage; convert it to an opacity fraction
                val opacity = 1.0f - (transparency / 100f).coerceIn(0f, 1f)
                qdPrefs.setOverlayOpacity(opacity)
            }
            // The result is true even when none of the keys were present.
            true
        } }
    } catch (e: Exception) {
        e.printStackTrace()
        false
    }
