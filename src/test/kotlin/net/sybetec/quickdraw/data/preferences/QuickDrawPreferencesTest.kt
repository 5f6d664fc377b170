/*
 * Tests QuickDrawPreferences on the app's DataStore: setters clamping to their ranges, the trial
 * and pro flags driven by the recorded install time, and copying a legacy preferences file. Each
 * DataStore test runs through cleared, which empties the store first so that writes from earlier
 * tests do not leak in.
 */
package net.sybetec.quickdraw.data.preferences

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import net.sybetec.quickdraw.resetAppSingletons
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** QuickDrawPreferences on the app's own DataStore, as QuickDrawApplication builds it. */
@RunWith(RobolectricTestRunner::class)
class QuickDrawPreferencesTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val prefs = QuickDrawPreferences(context)

    @After
    fun tearDown() = resetAppSingletons()

    private fun cleared(block: suspend () -> Unit) = runBlocking {
        context.dataStore.edit { it.clear() }
        block()
    }

    @Test
    fun settersClampToTheirRanges() = cleared {
        prefs.setGridDimensions(1, 40)
        assertEquals(3 to 9, prefs.gridRowsFlow.first() to prefs.gridColsFlow.first())
        prefs.setGridDimensions(4, 6)
        assertEquals(4 to 6, prefs.gridRowsFlow.first() to prefs.gridColsFlow.first())
        prefs.setGridWidthPercent(0.1f)
        assertEquals(0.3f, prefs.gridWidthPercentFlow.first())
        prefs.setGridWidthPercent(1.5f)
        assertEquals(1.0f, prefs.gridWidthPercentFlow.first())
        prefs.setOverlayOpacity(0f)
        assertEquals(0.15f, prefs.overlayOpacityFlow.first())
        prefs.setIconScale(0.1f)
        assertEquals(0.5f, prefs.iconScaleFlow.first())
        prefs.setIconScale(9f)
        assertEquals(3.0f, prefs.iconScaleFlow.first())
        prefs.setTriggerThicknessPx(2)
        assertEquals(16, prefs.triggerThicknessPxFlow.first())
        prefs.setTriggerThicknessPx(200)
        assertEquals(96, prefs.triggerThicknessPxFlow.first())
    }

    @Test
    fun trialRunsFromInstallTimeUntilExpiryAndProKeepsFeaturesOn() = cleared {
        suspend fun trial() = prefs.isProOrTrialActiveFlow.first() to prefs.trialDaysRemainingFlow.first()
        // With no install time recorded the trial reads active with 28 days left; once a time is
        // recorded it reads 27.
        assertEquals(true to 28, trial())
        prefs.ensureInstallTimeInitialized()
        assertEquals(true to 27, trial())
        prefs.expireTrialForTesting()
        assertEquals(false to 0, trial())
        // An install time already recorded is never moved forward again.
        prefs.ensureInstallTimeInitialized()
        assertEquals(false to 0, trial())
        // Pro turns the feature flag back on, while the remaining days stay at 0.
        prefs.setProUnlocked(true)
        assertEquals(true to 0, trial())
    }

    @Test
    fun legacyStoreIsCopiedOnlyWhenNoNewStoreExists() {
        val dir = File(context.filesDir, "datastore").apply { mkdirs() }
        val old = File(dir, "swiftopen_settings.preferences_pb")
        val new = File(dir, "quickdraw_settings.preferences_pb")
        new.delete()
        old.writeBytes(byteArrayOf(1, 2, 3))
        // No new file exists yet, so the old store's bytes are copied over.
        QuickDrawPreferences.migrateLegacyPreferencesFile(context)
        assertArrayEquals(byteArrayOf(1, 2, 3), new.readBytes())
        old.writeBytes(byteArrayOf(9))
        // The new file now exists, so the changed old file is ignored and the copy keeps bytes 1,
        // 2, 3.
        QuickDrawPreferences.migrateLegacyPreferencesFile(context)
        assertArrayEquals(byteArrayOf(1, 2, 3), new.readBytes())
    }
}
