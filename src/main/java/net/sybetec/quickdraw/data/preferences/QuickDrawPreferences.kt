/*
 * Keeps the app's settings and trial state in one Preferences DataStore named quickdraw_settings.
 * Each setting is read through its own Flow that maps the store's data and substitutes a fixed
 * default for a missing key. Setters write one key per edit transaction, clamping numeric values
 * into fixed ranges. Trial status is derived on every emission from the stored first install time
 * and the pro flag. The companion can copy a settings file from an older store name into place.
 */
package net.sybetec.quickdraw.data.preferences

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import java.io.File
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

// Extensions property delegate must be top-level
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "quickdraw_settings")

/**
 * All instances use the same store, because the top-level delegate creates a single DataStore for
 * that name, so values written through one instance appear in every other instance's flows.
 */
class QuickDrawPreferences(private val context: Context) {

    companion object {
        // Keys
        val KEY_SERVICE_ENABLED = booleanPreferencesKey("service_enabled")
        val KEY_GRID_ROWS = intPreferencesKey("grid_rows")
        val KEY_GRID_COLS = intPreferencesKey("grid_cols")
        /**
         * Stored as a fraction rather than 0 to 100; the setter clamps it into 0.3 to 1.0.
         */
        val KEY_GRID_WIDTH_PERCENT = floatPreferencesKey("grid_width_percent")
        val KEY_GRID_RECTANGULAR_COMPACT = booleanPreferencesKey("grid_rectangular_compact")
        val KEY_ICON_SIZE = intPreferencesKey("icon_size_dp")
        val KEY_HAPTIC_ENABLED = booleanPreferencesKey("haptic_enabled")
        val KEY_SWIPE_THRESHOLD = intPreferencesKey("swipe_threshold_dp")
        val KEY_DISMISS_ON_LAUNCH = booleanPreferencesKey("dismiss_on_launch")
        val KEY_SHOW_LABELS = booleanPreferencesKey("show_labels")
        val KEY_OVERLAY_OPACITY = floatPreferencesKey("overlay_opacity")
        val KEY_ICON_SCALE = floatPreferencesKey("icon_scale")
        val KEY_PURE_SWIPE_MODE = booleanPreferencesKey("pure_swipe_mode")
        // Trigger / gesture routing
        val KEY_SWIPE_IN_ENABLED = booleanPreferencesKey("swipe_in_enabled")
        val KEY_SWIPE_UP_ENABLED = booleanPreferencesKey("swipe_up_enabled")
        val KEY_SWIPE_DOWN_ENABLED = booleanPreferencesKey("swipe_down_enabled")
        val KEY_TRIGGER_THICKNESS_PX = intPreferencesKey("trigger_thickness_px")
        /**
         * Only ever set to true here; nothing in this class clears it.
         */
        val KEY_INITIALIZED = booleanPreferencesKey("initialized_v1")

        // Trial / Pro
        val KEY_FIRST_INSTALL_TIME = longPreferencesKey("first_install_time")
        val KEY_PRO_UNLOCKED = booleanPreferencesKey("pro_unlocked")

        const val TRIAL_DURATION_DAYS = 28
        /**
         * 28 × 24 × 60 × 60 is computed as an Int (2,419,200) and then multiplied by 1000L, giving
         * the Long 2,419,200,000 ms.
         */
        const val TRIAL_DURATION_MS = TRIAL_DURATION_DAYS * 24 * 60 * 60 * 1000L

        /**
         * Migrate settings from the legacy SwiftOpen DataStore file if present.
         * The old file is copied only when no new file exists yet.
         */
        fun migrateLegacyPreferencesFile(context: Context) {
            try {
                val dataStoreDir = File(context.filesDir, "datastore")
                val oldFile = File(dataStoreDir, "swiftopen_settings.preferences_pb")
                val newFile = File(dataStoreDir, "quickdraw_settings.preferences_pb")
                // The copy happens only when the old file exists and the new one does not, so
                // settings already saved under the new name are never replaced. The store reads
                // its file when first accessed, so a copy made after that point is not what it
                // loads.
                if (oldFile.exists() && !newFile.exists()) {
                    dataStoreDir.mkdirs()
                    oldFile.copyTo(newFile, overwrite = false)
                }
            } catch (e: Exception) {
                // Any failure is printed and swallowed, so the caller continues and the settings
                // fall back to their defaults.
                e.printStackTrace()
            }
        }
    }

    // Getters
    val isServiceEnabledFlow: Flow<Boolean> = context.dataStore.data.map { p -> p[KEY_SERVICE_ENABLED] ?: false }
    // Every flow maps the same data stream without filtering repeats, so each one emits again
    // whenever any key changes.
    val gridRowsFlow: Flow<Int> = context.dataStore.data.map { p -> p[KEY_GRID_ROWS] ?: 5 }
    val gridColsFlow: Flow<Int> = context.dataStore.data.map { p -> p[KEY_GRID_COLS] ?: 5 }
    val gridWidthPercentFlow: Flow<Float> = context.dataStore.data.map { p -> p[KEY_GRID_WIDTH_PERCENT] ?: 1.0f }
    val gridRectangularCompactFlow: Flow<Boolean> = context.dataStore.data.map { p -> p[KEY_GRID_RECTANGULAR_COMPACT] ?: false }
    val swipeInEnabledFlow: Flow<Boolean> = context.dataStore.data.map { p -> p[KEY_SWIPE_IN_ENABLED] ?: true }
    val swipeUpEnabledFlow: Flow<Boolean> = context.dataStore.data.map { p -> p[KEY_SWIPE_UP_ENABLED] ?: true }
    val swipeDownEnabledFlow: Flow<Boolean> = context.dataStore.data.map { p -> p[KEY_SWIPE_DOWN_ENABLED] ?: true }
    val triggerThicknessPxFlow: Flow<Int> = context.dataStore.data.map { p -> p[KEY_TRIGGER_THICKNESS_PX] ?: 32 }
    val iconSizeFlow: Flow<Int> = context.dataStore.data.map { p -> p[KEY_ICON_SIZE] ?: 48 }
    val hapticEnabledFlow: Flow<Boolean> = context.dataStore.data.map { p -> p[KEY_HAPTIC_ENABLED] ?: true }
    val swipeThresholdFlow: Flow<Int> = context.dataStore.data.map { p -> p[KEY_SWIPE_THRESHOLD] ?: 50 }
    val dismissOnLaunchFlow: Flow<Boolean> = context.dataStore.data.map { p -> p[KEY_DISMISS_ON_LAUNCH] ?: false }
    val showLabelsFlow: Flow<Boolean> = context.dataStore.data.map { p -> p[KEY_SHOW_LABELS] ?: true }
    val overlayOpacityFlow: Flow<Float> = context.dataStore.data.map { p -> p[KEY_OVERLAY_OPACITY] ?: 0.95f }
    val iconScaleFlow: Flow<Float> = context.dataStore.data.map { p -> p[KEY_ICON_SCALE] ?: 1.0f }
    val pureSwipeModeFlow: Flow<Boolean> = context.dataStore.data.map { p -> p[KEY_PURE_SWIPE_MODE] ?: false }
    val isInitializedFlow: Flow<Boolean> = context.dataStore.data.map { p -> p[KEY_INITIALIZED] ?: false }
    val isProUnlockedFlow: Flow<Boolean> = context.dataStore.data.map { p -> p[KEY_PRO_UNLOCKED] ?: false }
    val firstInstallTimeFlow: Flow<Long> = context.dataStore.data.map { p -> p[KEY_FIRST_INSTALL_TIME] ?: 0L }

    /** Pro is unlocked OR the trial is still active */
    val isProOrTrialActiveFlow: Flow<Boolean> = context.dataStore.data.map { prefs ->
        val proUnlocked = prefs[KEY_PRO_UNLOCKED] ?: false
        // A pro unlock short-circuits the trial check, whatever the install time is.
        if (proUnlocked) return@map true
        val firstInstall = prefs[KEY_FIRST_INSTALL_TIME] ?: 0L
        // A zero, whether missing or removed, means no install time has been recorded yet. The
        // result is true until ensureInstallTimeInitialized runs.
        if (firstInstall == 0L) return@map true // not yet initialized, treat as pro
        // The clock is read only when the store emits, so this flow does not turn false by itself
        // when the trial runs out; it changes only on the next emission.
        val now = System.currentTimeMillis()
        (now - firstInstall) < TRIAL_DURATION_MS
    }

    /** Human-readable trial remaining days, or 0 if expired/pro */
    val trialDaysRemainingFlow: Flow<Int> = context.dataStore.data.map { prefs ->
        val proUnlocked = prefs[KEY_PRO_UNLOCKED] ?: false
        // Pro users report 0 remaining days, the same value an expired trial reports.
        if (proUnlocked) return@map 0
        val firstInstall = prefs[KEY_FIRST_INSTALL_TIME] ?: 0L
        if (firstInstall == 0L) return@map TRIAL_DURATION_DAYS
        val now = System.currentTimeMillis()
        // For example, an install 14 days and 1 hour ago leaves 13 days 23 hours, and the division
        // by 86,400,000 floors that to 13.
        val remainingMs = TRIAL_DURATION_MS - (now - firstInstall)
        if (remainingMs <= 0) 0 else (remainingMs / (24 * 60 * 60 * 1000L)).toInt().coerceAtLeast(0)
    }

    // Setters
    suspend fun setServiceEnabled(enabled: Boolean) { context.dataStore.edit { it[KEY_SERVICE_ENABLED] = enabled } }
    suspend fun setGridDimensions(rows: Int, cols: Int) {
        context.dataStore.edit {
            // coerceIn throws IllegalArgumentException if the configured minimum exceeds the
            // maximum. Rows and columns are written in one edit, so readers never see only one of
            // them updated.
            it[KEY_GRID_ROWS] = rows.coerceIn(QuickDrawConfig.MIN_GRID_SIZE, QuickDrawConfig.MAX_GRID_SIZE)
            it[KEY_GRID_COLS] = cols.coerceIn(QuickDrawConfig.MIN_GRID_SIZE, QuickDrawConfig.MAX_GRID_SIZE)
        }
    }
    // For example, 0.1f is stored as 0.3f and 1.5f as 1.0f.
    suspend fun setGridWidthPercent(width: Float) { context.dataStore.edit { it[KEY_GRID_WIDTH_PERCENT] = width.coerceIn(0.3f, 1.0f) } }
    suspend fun setGridRectangularCompact(compact: Boolean) { context.dataStore.edit { it[KEY_GRID_RECTANGULAR_COMPACT] = compact } }
    suspend fun setSwipeInEnabled(enabled: Boolean) { context.dataStore.edit { it[KEY_SWIPE_IN_ENABLED] = enabled } }
    suspend fun setSwipeUpEnabled(enabled: Boolean) { context.dataStore.edit { it[KEY_SWIPE_UP_ENABLED] = enabled } }
    suspend fun setSwipeDownEnabled(enabled: Boolean) { context.dataStore.edit { it[KEY_SWIPE_DOWN_ENABLED] = enabled } }
    // Values outside 16 to 96 are clamped; the read default of 32 lies inside this range.
    suspend fun setTriggerThicknessPx(px: Int) { context.dataStore.edit { it[KEY_TRIGGER_THICKNESS_PX] = px.coerceIn(16, 96) } }
    suspend fun setHapticEnabled(enabled: Boolean) { context.dataStore.edit { it[KEY_HAPTIC_ENABLED] = enabled } }
    suspend fun setDismissOnLaunch(dismiss: Boolean) { context.dataStore.edit { it[KEY_DISMISS_ON_LAUNCH] = dismiss } }
    suspend fun setShowLabels(show: Boolean) { context.dataStore.edit { it[KEY_SHOW_LABELS] = show } }
    // The lower bound of 0.15f keeps the overlay from being stored fully transparent.
    suspend fun setOverlayOpacity(opacity: Float) { context.dataStore.edit { it[KEY_OVERLAY_OPACITY] = opacity.coerceIn(0.15f, 1.0f) } }
    suspend fun setIconScale(scale: Float) { context.dataStore.edit { it[KEY_ICON_SCALE] = scale.coerceIn(0.5f, 3.0f) } }
    suspend fun setPureSwipeMode(enabled: Boolean) { context.dataStore.edit { it[KEY_PURE_SWIPE_MODE] = enabled } }
    suspend fun setInitialized() { context.dataStore.edit { it[KEY_INITIALIZED] = true } }
    // Passing false makes the trial clock decide again through isProOrTrialActiveFlow.
    suspend fun setProUnlocked(unlocked: Boolean) { context.dataStore.edit { it[KEY_PRO_UNLOCKED] = unlocked } }

    /** Records the install time if not yet set, starting the trial countdown */
    suspend fun ensureInstallTimeInitialized() {
        // The check and the write run inside one edit transaction, so repeated or concurrent calls
        // keep the first recorded time instead of restarting the trial.
        context.dataStore.edit { prefs ->
            if (prefs[KEY_FIRST_INSTALL_TIME] == null || prefs[KEY_FIRST_INSTALL_TIME] == 0L) {
                prefs[KEY_FIRST_INSTALL_TIME] = System.currentTimeMillis()
            }
        }
    }

    // ===== Debug access for testing =====
    /** Move the install time back past the end of the trial */
    suspend fun expireTrialForTesting() {
        // This places the install 29 days in the past, one day beyond the 28-day trial, so the
        // active flow gives false and the remaining-days flow gives 0.
        context.dataStore.edit { it[KEY_FIRST_INSTALL_TIME] = System.currentTimeMillis() - (TRIAL_DURATION_MS + 24*60*60*1000) }
    }
    /** Simulate after 14 days but before expiry */
    suspend fun simulateAfter14DaysForTesting() {
        // This leaves exactly 14 days remaining, which the floor division reports as 13 once any
        // further time passes. The trial stays active.
        context.dataStore.edit { it[KEY_FIRST_INSTALL_TIME] = System.currentTimeMillis() - (14L * 24*60*60*1000) }
    }
    /** Reset to fresh state */
    suspend fun resetTrialForTesting() {
        // With both keys removed, the active flow returns true and the remaining-days flow returns
        // 28 until ensureInstallTimeInitialized records a new time.
        context.dataStore.edit { it.remove(KEY_FIRST_INSTALL_TIME); it.remove(KEY_PRO_UNLOCKED) }
    }
}
