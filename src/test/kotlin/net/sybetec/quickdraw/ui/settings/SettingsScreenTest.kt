/*
 * Robolectric tests that launch MainActivity on a tall screen and drive the settings UI through
 * its Compose semantics tree, checking the rendered text, the Room database and the preferences.
 * Each test rearms the Compose dispatcher first, goes through launch(), which waits for the three
 * seeded trigger rows, and ends with tearDown destroying the activity and resetting the app
 * singletons. Trigger rows are found by their switch nodes, and switchTrigger clicks one and then
 * waits until the stored detector and the switch agree. Activities and services the screen starts
 * are read from Robolectric shadows, and picker results are delivered back with receiveResult.
 */
package net.sybetec.quickdraw.ui.settings

import android.app.Application
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Environment
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.text.AnnotatedString
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import net.sybetec.quickdraw.clickText
import net.sybetec.quickdraw.data.db.AppDatabase
import net.sybetec.quickdraw.data.preferences.QuickDrawPreferences
import net.sybetec.quickdraw.idle
import net.sybetec.quickdraw.legacyDatabase
import net.sybetec.quickdraw.nodeWithText
import net.sybetec.quickdraw.rearmComposeDispatcher
import net.sybetec.quickdraw.resetAppSingletons
import net.sybetec.quickdraw.semanticsNodes
import net.sybetec.quickdraw.waitFor
import net.sybetec.quickdraw.service.EdgeDetectorService
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/** Drives SettingsScreen through MainActivity. The tall screen lets the lazy lists compose every item. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w420dp-h4000dp")
class SettingsScreenTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * db and prefs are getters, so they are evaluated again on every access instead of being
     * captured once; they follow whatever instance exists when used, including after a restore
     * replaces the database.
     */
    private val db get() = AppDatabase.getInstance(app)
    private val prefs get() = QuickDrawPreferences(app)
    /**
     * Stays null until launch(); tearDown uses safe calls, so a test that fails before launching
     * still tears down.
     */
    private var controller: ActivityController<MainActivity>? = null

    @Before
    fun setUp() = rearmComposeDispatcher()

    @After
    fun tearDown() {
        // Follows the lifecycle order pause, stop, destroy, which unwinds what setup() drove
        // forward.
        controller?.pause()?.stop()?.destroy()
        resetAppSingletons()
    }

    /**
     * setup() runs the activity through create, start and resume; the wait for exactly three
     * switches matches the seeded triggers, so later lookups by index find a complete list.
     */
    private fun launch(intent: Intent? = null): MainActivity {
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        waitFor("seeded triggers") { triggerSwitches().size == 3 }
        return controller!!.get()
    }

    /**
     * Collects the Text of this node and of every descendant, depth first; a node without Text
     * adds an empty list, not null.
     */
    private fun SemanticsNode.subtreeTexts(): List<String> =
        config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + children.flatMap { it.subtreeTexts() }

    /** The switch of each trigger row, in list order. */
    private fun triggerSwitches(): List<SemanticsNode> = semanticsNodes().filter { node ->
        SemanticsProperties.ToggleableState in node.config &&
            node.parent?.subtreeTexts()?.any { it.endsWith("Edge Trigger") } == true
    }

    /**
     * Invokes the OnClick semantics action directly instead of a touch; the !! throws if the node
     * has no click action, and idle(500) lets the resulting state settle.
     */
    private fun SemanticsNode.click() {
        config[SemanticsActions.OnClick].action!!.invoke()
        idle(500)
    }

    /**
     * Off and Indeterminate both count as not on; reading the property cannot fail because
     * triggerSwitches only keeps nodes that have it.
     */
    private fun isOn(index: Int) = triggerSwitches()[index].config[SemanticsProperties.ToggleableState] == ToggleableState.On

    /** Switches trigger [index] and waits until the database and the screen both show [on]. */
    private fun switchTrigger(index: Int, on: Boolean) {
        // Assumes detectors()[index] and switch [index] are the same trigger; the id is taken
        // before the click so the wait finds that row by id even if the list order changes.
        val id = detectors()[index].id
        triggerSwitches()[index].click()
        waitFor("trigger $index ${if (on) "on" else "off"}") {
            detectors().first { it.id == id }.isEnabled == on && isOn(index) == on
        }
    }

    /** The next activity the screen started with [action], skipping others (the permission request). */
    private fun startedActivity(activity: MainActivity, action: String): Intent {
        var found: Intent? = null
        waitFor(action) {
            // Drains the shadow's started-activity queue until a match or null; non-matching
            // intents are consumed, so a later call will not see them again.
            found = generateSequence { shadowOf(activity).nextStartedActivity }.firstOrNull { it.action == action }
            found != null
        }
        // Cannot be null here, because waitFor only returns once the condition set found.
        return found!!
    }

    /**
     * Blocks the test thread on the suspending DAO call, so every assertion reads the database as
     * it is at that moment.
     */
    private fun detectors() = runBlocking { db.borderDetectorDao().getAllDetectors() }

    @Test
    fun freshInstallListsTheSeededTriggers() {
        launch()
        val texts = semanticsNodes().flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty().map(AnnotatedString::text) }
        // Seed state: two LEFT triggers and one RIGHT, which adds up to the three rows launch()
        // waits for.
        assertEquals(2, texts.count { it == "LEFT Edge Trigger" })
        assertEquals(1, texts.count { it == "RIGHT Edge Trigger" })
        assertTrue(texts.contains("Thickness: 10px | Length: 260dp | Offset: 220dp • Vertical Only"))
        assertTrue(texts.contains("Thickness: 10px | Length: 200dp | Offset: 120dp • Horizontal Only"))
    }

    @Test
    fun triggerDialogSavesTheEdgeAndDeletesTheTrigger() {
        launch()
        clickText("RIGHT Edge Trigger")
        assertNotNull(nodeWithText("Edge Trigger Configuration"))
        clickText("Top")
        clickText("Save")
        // The test expects the RIGHT row to be detector 2 and choosing Top to be stored as border
        // 1.
        waitFor("saved edge") { detectors().first { it.id == 2L }.border == 1 }
        waitFor("dialog closed and row updated") {
            nodeWithText("Edge Trigger Configuration") == null && nodeWithText("TOP Edge Trigger") != null
        }

        clickText("TOP Edge Trigger")
        clickText("Delete Trigger")
        waitFor("deleted trigger") { detectors().none { it.id == 2L } }
        // Three seeded triggers minus the deleted one.
        assertEquals(2, detectors().size)
        waitFor("row removed") { nodeWithText("TOP Edge Trigger") == null }
    }

    @Test
    fun proGateLimitsEnabledTriggersOnceTheTrialHasEnded() {
        launch()
        // Trial active (fresh install): a trigger switched off can be switched on again.
        switchTrigger(1, false)
        switchTrigger(2, false)
        switchTrigger(1, true)
        assertNull(nodeWithText("Activate QuickDraw Pro"))

        // Trial over: with one trigger on, a second one opens the Pro dialog and stays off.
        switchTrigger(1, false)
        // The expiry is written directly, then the flow is awaited so the gate is closed before
        // the next click.
        runBlocking { prefs.expireTrialForTesting() }
        waitFor("trial expired") { runBlocking { !prefs.isProOrTrialActiveFlow.first() } }
        // Gives the screen time to collect the new trial state before the switch is tried.
        idle(500)
        // A plain click, not switchTrigger, because this switch is expected to stay off and
        // switchTrigger would wait for it to turn on.
        triggerSwitches()[2].click()
        assertNotNull(nodeWithText("Activate QuickDraw Pro"))
        assertFalse(isOn(2))
        // After the earlier steps only one detector is still enabled, and the refused switch did
        // not add a second.
        assertEquals(1, detectors().count { it.isEnabled == true })

        // A wrong licence key is refused and Pro stays locked.
        clickText("Enter Key", substring = true)
        // Takes the first node that accepts SetText, so the key field has to be the only or first
        // editable node on screen.
        val field = semanticsNodes().first { SemanticsActions.SetText in it.config }
        // The key is well formed but wrong, and must be refused with a toast.
        field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString("QD-ABCD-1234-EF56"))
        idle(200)
        clickText("Activate")
        assertEquals("Invalid license key", ShadowToast.getTextOfLatestToast())
        assertNotNull(nodeWithText("Activate QuickDraw Pro"))
        assertFalse(runBlocking { prefs.isProUnlockedFlow.first() })
        assertFalse(runBlocking { prefs.isProOrTrialActiveFlow.first() })
    }

    @Test
    fun addTriggerAddsDuringTheTrialAndOpensTheProDialogOnceItHasEnded() {
        launch()
        clickText("Add Trigger")
        // Three seeded triggers plus the one added while the trial runs.
        waitFor("trigger added") { detectors().size == 4 }
        assertNull(nodeWithText("Activate QuickDraw Pro"))

        runBlocking {
            // Disables every detector but the first directly in the database, which the Pro gate
            // cannot block, so exactly one stays on.
            detectors().drop(1).forEach { db.borderDetectorDao().insertOrUpdate(it.copy(isEnabled = false)) }
            prefs.expireTrialForTesting()
        }
        waitFor("one trigger on, trial over") {
            // Waits for both the screen and the trial flag, so the next click meets the gated
            // state.
            triggerSwitches().indices.count { isOn(it) } == 1 && runBlocking { !prefs.isProOrTrialActiveFlow.first() }
        }
        idle(500)
        clickText("Add Trigger")
        assertNotNull(nodeWithText("Activate QuickDraw Pro"))
        idle(500)
        // The count is unchanged at four, so Add Trigger was refused instead of inserting.
        assertEquals(4, detectors().size)
    }

    @Test
    fun pickerSavesAnAppInTheSelectedTableAndClearRemovesIt() {
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        // Registers a fake launcher activity so the app picker has an entry labelled Maps.
        shadowOf(app.packageManager).addResolveInfoForIntent(launcher, ResolveInfo().apply {
            nonLocalizedLabel = "Maps"
            activityInfo = ActivityInfo().apply {
                packageName = "com.example.maps"
                name = "com.example.maps.Main"
                applicationInfo = ApplicationInfo().apply { packageName = "com.example.maps" }
            }
        })
        launch()
        // The test expects the Games tab to be table 1, which is why the Maps cell has to appear
        // there and not in table 0.
        clickText("Games")
        clickText("Empty Slot")
        waitFor("picker lists the app") { nodeWithText("Maps") != null }
        clickText("Maps")
        waitFor("app cell saved") { runBlocking { db.gridCellDao().getCellsForTable(1) }.any { it.name == "Maps" } }
        val cell = runBlocking { db.gridCellDao().getCellsForTable(1) }.first { it.name == "Maps" }
        // The app cell is stored with type 1 and the package name as its action.
        assertEquals(1, cell.type)
        assertEquals("com.example.maps", cell.action)
        assertTrue(runBlocking { db.gridCellDao().getCellsForTable(0) }.none { it.name == "Maps" })

        // Waits for the picker to close first, otherwise clicking Maps could hit the picker entry
        // instead of the grid cell.
        waitFor("picker closed") { nodeWithText("Clear") == null }
        clickText("Maps")
        clickText("Clear")
        waitFor("cell cleared") { runBlocking { db.gridCellDao().getCellAt(1, cell.row, cell.column) } == null }
    }

    @Test
    fun editExtrasOpenThePickerForThatCell() {
        val intent = Intent(app, MainActivity::class.java)
            .putExtra("edit_table", 1).putExtra("edit_row", 2).putExtra("edit_col", 3)
        launch(intent)
        waitFor("picker") { nodeWithText("Clear") != null }
        clickText("Home")
        waitFor("action cell saved") { runBlocking { db.gridCellDao().getCellAt(1, 2, 3) } != null }
        val cell = runBlocking { db.gridCellDao().getCellAt(1, 2, 3) }!!
        // Picking Home stores an action cell with type 12 and the name Home.
        assertEquals(12, cell.type)
        assertEquals("Home", cell.name)
    }

    @Test
    fun enableStartsTheServiceAndExportSharesTheJsonFile() {
        val activity = launch()
        clickText("Enable")
        // The start follows the saved setting on the main thread, so it is waited for itself.
        var started: Intent? = null
        // nextStartedService consumes the queued intent, so it is kept in started for the
        // assertions below.
        waitFor("service started") { started = shadowOf(app).nextStartedService; started != null }
        assertTrue(runBlocking { prefs.isServiceEnabledFlow.first() })
        assertEquals(EdgeDetectorService::class.java.name, started!!.component?.className)
        waitFor("Active shown") { nodeWithText("Active") != null }

        clickText("Export")
        val chooser = startedActivity(activity, Intent.ACTION_CHOOSER)
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        @Suppress("DEPRECATION")
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The exported file has to be shared through the app's FileProvider authority as a content
        // Uri, not as a raw file path.
        assertEquals("net.sybetec.quickdraw.fileprovider", uri.authority)
        assertTrue(uri.lastPathSegment!!.endsWith(".json"))
    }

    @Test
    fun restoreWithoutLegacyBackupImportsAPickedJsonFile() {
        val activity = launch()
        val picked = java.io.File(app.cacheDir, "picked.json")

        // A file that is not JSON is reported as a failure and changes nothing.
        picked.writeText("not json")
        clickText("Restore")
        var request = startedActivity(activity, Intent.ACTION_OPEN_DOCUMENT)
        // Stands in for the document picker by returning RESULT_OK with the file Uri as the data.
        shadowOf(activity).receiveResult(request, android.app.Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        waitFor("failure toast") { ShadowToast.getTextOfLatestToast() == "Failed to restore backup" }

        // A valid backup that sets a 4 by 6 grid and one Home cell at table 0, row 0, column 0.
        picked.writeText("""{"settings":{"grid_rows":4,"grid_cols":6},"cells":[{"tableId":0,"row":0,"column":0,"type":12,"name":"Home"}]}""")
        clickText("Restore")
        request = startedActivity(activity, Intent.ACTION_OPEN_DOCUMENT)
        shadowOf(activity).receiveResult(request, android.app.Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        waitFor("success toast") { ShadowToast.getTextOfLatestToast() == "QuickDraw backup restored successfully!" }
        assertEquals(4, runBlocking { prefs.gridRowsFlow.first() })
        assertEquals(6, runBlocking { prefs.gridColsFlow.first() })
        // The safe call turns a missing cell into an assertion failure instead of a
        // NullPointerException.
        assertEquals(12, runBlocking { db.gridCellDao().getCellAt(0, 0, 0) }?.type)
    }

    @Test
    fun legacyRestoreShowsTheRestoredTriggerAndSavesLaterEdits() {
        launch()
        // When a legacy backup exists in this directory, Restore is expected to read it without
        // opening the document picker.
        val dir = java.io.File(Environment.getExternalStorageDirectory(), "QuickDraw/backups").apply { mkdirs() }
        // Writes a legacy database file with one cell row and one detector row.
        legacyDatabase(
            java.io.File(dir, "apps_tables"),
            cells = listOf(arrayOf(1, 0, 0, 0, 1, "Radio", "com.example.radio", null, null)),
            detectors = listOf(arrayOf(1, 1, null, 0, 10, 280, 220, "1", 1, 1, null))
        )
        clickText("Restore")
        waitFor("restored trigger and cell shown") {
            // A single switch shows the restored triggers replaced the three seeded ones.
            triggerSwitches().size == 1 && nodeWithText("Length: 280dp", substring = true) != null && nodeWithText("Radio") != null
        }
        assertEquals("QuickDraw backup restored successfully!", ShadowToast.getTextOfLatestToast())

        clickText("Empty Slot")
        clickText("Home")
        // The check reads through the db getter, so it confirms the new cell landed in the
        // database the restore put in place.
        waitFor("cell saved in the restored database") { runBlocking { db.gridCellDao().getAllCells() }.any { it.name == "Home" } }
    }
}
