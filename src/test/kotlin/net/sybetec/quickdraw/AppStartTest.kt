/*
 * Starts MainActivity under Robolectric with native graphics, checks that an Enable label appears,
 * and saves a screenshot using idle, nodeWithText and screenshot helpers.
 */
package net.sybetec.quickdraw

import androidx.test.core.app.ApplicationProvider
import java.io.File
import net.sybetec.quickdraw.ui.settings.MainActivity
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The README's start command: launches the app and writes a screenshot of its first screen. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStartTest {
    @Test
    fun startsOnTheSettingsScreen() {
        assertTrue(ApplicationProvider.getApplicationContext<android.app.Application>() is QuickDrawApplication)
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // Idling a second runs due work and lays out Compose windows, so semantics nodes exist
        // before lookup.
        idle(1000)
        assertNotNull(nodeWithText("Enable"))
        val file = File("target/screenshots/main.png")
        screenshot(file)
        // Nonzero length means PNG bytes were written.
        assertTrue(file.length() > 0)
    }
}
