/*
 * Drives the app end to end under Robolectric. EdgeDetectorService adds plain View strip windows
 * for the enabled detectors, and a touch sequence on a strip makes the strip start OverlayService.
 * The test delivers that start by hand and finds the overlay grid's nodes through Compose
 * semantics. A move and an up on the same strip then resolve to a launch, a table switch, a system
 * action or nothing. The helpers read the window list of WindowManagerGlobal: strips are exact
 * View instances and the overlay is the first ComposeView. Every controller goes into controllers,
 * so tearDown destroys them newest first and then clears the hover listener, the cell cache and
 * the app singletons.
 */
package net.sybetec.quickdraw.service

import android.accessibilityservice.AccessibilityService
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.SystemClock
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.view.WindowManagerGlobal
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.runBlocking
import net.sybetec.quickdraw.data.backup.BackupManager
import net.sybetec.quickdraw.data.db.AppDatabase
import net.sybetec.quickdraw.data.db.entities.BorderDetectorEntity
import net.sybetec.quickdraw.data.db.entities.GridCellEntity
import net.sybetec.quickdraw.data.preferences.QuickDrawPreferences
import net.sybetec.quickdraw.idle
import net.sybetec.quickdraw.legacyDatabase
import net.sybetec.quickdraw.nodeWithText
import net.sybetec.quickdraw.resetAppSingletons
import net.sybetec.quickdraw.waitFor
import net.sybetec.quickdraw.semanticsNodes
import net.sybetec.quickdraw.util.GridCellCache
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/**
 * The app's path from an edge strip to a launch: EdgeDetectorService's strip windows take the
 * swipe, OverlayService (started by the intent the strip sends) shows the grid, and the release
 * is resolved by the grid's hover listener.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class EdgeSwipeToLaunchTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Every service controller built, so tearDown can destroy all of them even when a test fails
     * midway.
     */
    private val controllers = mutableListOf<ServiceController<*>>()
    /**
     * The running overlay service, or null after finishOverlay. It decides whether the next
     * delivered start builds a new service or goes to this one.
     */
    private var overlay: ServiceController<OverlayService>? = null

    @Before
    fun seedCells() {
        val pm = shadowOf(app.packageManager)
        // Registers a launcher activity for the Maps package, so a launch intent resolves for that
        // cell.
        val maps = ComponentName(MAPS, "$MAPS.Main")
        pm.addActivityIfNotPresent(maps)
        pm.addIntentFilterForActivity(maps, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        runBlocking {
            // Seeds cells in tables 0, 1 and 2. Table 1 holds Maps and the type 4 cell More, and
            // the folder test shows its "2" opens table 2.
            AppDatabase.getInstance(app).gridCellDao().insertAll(
                listOf(
                    GridCellEntity(null, 0, 0, 0, 1, "Mail", "com.example.mail", null, null),
                    GridCellEntity(null, 1, 0, 0, 1, "Maps", MAPS, null, null),
                    GridCellEntity(null, 1, 0, 2, 4, "More", "2", null, null),
                    GridCellEntity(null, 2, 0, 0, 1, "Calc", "com.example.calc", null, null)
                )
            )
            // With the service setting on, the app may start EdgeDetectorService itself, and
            // deliverOverlayStart skips that start. Dismiss on launch is why a launch closes the
            // overlay.
            QuickDrawPreferences(app).setServiceEnabled(true)
            QuickDrawPreferences(app).setDismissOnLaunch(true)
        }
    }

    @After
    fun tearDown() {
        // runCatching keeps one failing destroy from skipping the rest of the cleanup.
        controllers.asReversed().forEach { runCatching { it.destroy() } }
        OverlayService.setHoverListener(null)
        GridCellCache.tableCells.clear()
        resetAppSingletons()
    }

    /**
     * Exact class match, so ComposeView and any other View subclass are not counted as strips.
     */
    private fun strips(): List<View> = WindowManagerGlobal.getInstance().windowViews.filter { it.javaClass == View::class.java }

    private fun overlayWindow(): ComposeView? = WindowManagerGlobal.getInstance().windowViews.filterIsInstance<ComposeView>().firstOrNull()

    /**
     * The left strip has START|TOP gravity; the right one has END|TOP.
     */
    private fun leftStrip(): View = strips().first {
        (it.layoutParams as WindowManager.LayoutParams).gravity == (Gravity.START or Gravity.TOP)
    }

    private fun startDetector(): ServiceController<EdgeDetectorService> {
        // The strips appear after the detectors are loaded, so the test waits until both windows
        // exist.
        val controller = Robolectric.buildService(EdgeDetectorService::class.java).create().startCommand(0, 1)
        controllers += controller
        waitFor("two strips") { strips().size == 2 }
        return controller
    }

    private fun touch(view: View, action: Int, x: Float, y: Float) {
        val now = SystemClock.uptimeMillis()
        val event = MotionEvent.obtain(now, now, action, x, y, 0)
        view.dispatchTouchEvent(event)
        event.recycle()
    }

    /** Delivers the start intent the strip sent to OverlayService, as the system would. */
    private fun deliverOverlayStart() {
        // The app's own start of EdgeDetectorService (service setting on) may be queued first.
        val intent = generateSequence { shadowOf(app).nextStartedService }
            .firstOrNull { it.component?.className != EdgeDetectorService::class.java.name }
        assertEquals(OverlayService::class.java.name, intent?.component?.className)
        val running = overlay
        // The first start builds and creates a service with the intent. Later starts go to the
        // running service with start id 2, as the system delivers to a live service.
        if (running == null) {
            overlay = Robolectric.buildService(OverlayService::class.java, intent).create().startCommand(0, 1).also { controllers += it }
        } else {
            running.withIntent(intent).startCommand(0, 2)
        }
    }

    /** Down on the left strip, then right past the threshold: a swipe in. */
    private fun swipeIn(strip: View) {
        // Down at x 2 is on the left edge strip. The move 148 px to the right at the same height
        // is the swipe in, after which the strip has sent the overlay start.
        touch(strip, MotionEvent.ACTION_DOWN, 2f, 600f)
        touch(strip, MotionEvent.ACTION_MOVE, 150f, 600f)
        deliverOverlayStart()
    }

    /** Centre of the laid-out node showing [text] (as text or content description). */
    private fun centerOf(text: String): Pair<Float, Float> {
        // Matches on content description or text and keeps only a node with nonzero size, since a
        // node can exist before layout has given it bounds.
        fun bounds() = semanticsNodes().filter { node ->
            text in node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() ||
                node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text }
        }.map { it.boundsInRoot }.firstOrNull { it.width > 0f && it.height > 0f }
        waitFor("'$text' on screen") { bounds() != null }
        val center = bounds()!!.center
        return center.x to center.y
    }

    private fun releaseAt(strip: View, point: Pair<Float, Float>) {
        // The move updates the hover position, then the up resolves the release at that point;
        // idle lets the work the release posts run.
        touch(strip, MotionEvent.ACTION_MOVE, point.first, point.second)
        touch(strip, MotionEvent.ACTION_UP, point.first, point.second)
        idle(100)
    }

    /** After a dismissal the system destroys the stopped service; the next swipe starts a new one. */
    private fun finishOverlay() {
        // The overlay must have stopped itself. The test then destroys it and clears overlay, so
        // the next swipe builds a fresh service.
        assertTrue(shadowOf(overlay!!.get()).isStoppedBySelf)
        overlay!!.destroy()
        controllers -= overlay!!
        overlay = null
    }

    @Test
    fun stripsFollowTheSeededDetectorsAndGoOnStop() {
        val controller = startDetector()
        // The seeded detectors give exactly one strip on each side, both as application overlay
        // windows.
        val gravities = strips().map { (it.layoutParams as WindowManager.LayoutParams).gravity }.toSet()
        assertEquals(setOf(Gravity.START or Gravity.TOP, Gravity.END or Gravity.TOP), gravities)
        assertTrue(strips().all { (it.layoutParams as WindowManager.LayoutParams).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY })
        val shadow = shadowOf(controller.get())
        // android.title is the notification's title extra.
        assertEquals("QuickDraw Edge Detector", shadow.lastForegroundNotification.extras.getString("android.title"))

        // ACTION_STOP must make the service stop itself. The strip windows are checked as gone
        // once the service has been destroyed.
        controller.withIntent(Intent().setAction(EdgeDetectorService.ACTION_STOP)).startCommand(0, 1)
        assertTrue(shadow.isStoppedBySelf)
        controller.destroy()
        controllers -= controller
        assertTrue(strips().isEmpty())
    }

    @Test
    fun aLegacyRestoreRebuildsTheStripsFromTheRestoredTriggers() {
        val controller = startDetector()
        val dir = File(app.cacheDir, "backups").apply { mkdirs() }
        // One detector row on border 2, which the wait below shows becomes a single right-hand
        // strip.
        legacyDatabase(File(dir, "apps_tables"), cells = emptyList(), detectors = listOf(arrayOf(1, 1, null, 2, 10, 280, 220, "1", 1, 1, null)))
        assertTrue(runBlocking { BackupManager(app).restoreFromLegacyBackupDir(dir) })

        // The restore starts the service again; the system hands that start to the running service.
        val start = generateSequence { shadowOf(app).nextStartedService }.first { it.action == EdgeDetectorService.ACTION_START }
        controller.withIntent(start).startCommand(0, 2)
        waitFor("one strip, on the right") {
            strips().map { (it.layoutParams as WindowManager.LayoutParams).gravity } == listOf(Gravity.END or Gravity.TOP)
        }
    }

    @Test
    fun swipeInShowsTheDetectorsTableAndReleaseOnAnAppLaunchesIt() {
        startDetector()
        val strip = leftStrip()
        swipeIn(strip)
        // The seeded detectors' action "1" names table 1.
        assertEquals(1, OverlayService.activeTable)
        assertNotNull(overlayWindow())
        assertEquals(
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            (overlayWindow()!!.layoutParams as WindowManager.LayoutParams).type
        )
        assertEquals("QuickDraw Overlay", shadowOf(overlay!!.get()).lastForegroundNotification.extras.getString("android.title"))

        // Releasing over Maps launches its package with FLAG_ACTIVITY_NEW_TASK, and with dismiss
        // on launch on, the overlay window is gone afterward.
        releaseAt(strip, centerOf("Maps"))

        val launched = shadowOf(app).nextStartedActivity
        assertEquals(MAPS, launched.component?.packageName)
        assertTrue(launched.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        assertNull(overlayWindow())
        finishOverlay()
    }

    @Test
    fun swipeDownShowsTableZeroAndMovingUpOutsideTheGridSwitchesToTableOne() {
        startDetector()
        val strip = leftStrip()
        touch(strip, MotionEvent.ACTION_DOWN, 2f, 600f)
        // A 50 px move straight down instead of to the right shows table 0.
        touch(strip, MotionEvent.ACTION_MOVE, 2f, 650f)
        deliverOverlayStart()
        centerOf("Mail")
        assertEquals(0, OverlayService.activeTable)

        // Moving back up 50 px lands outside the grid. The strip sends another start, which
        // switches to table 1, where Mail is absent.
        touch(strip, MotionEvent.ACTION_MOVE, 2f, 600f)
        assertFalse(OverlayService.isPointerInsideGrid())
        deliverOverlayStart()
        centerOf("Maps")
        assertEquals(1, OverlayService.activeTable)
        assertNull(nodeWithText("Mail"))

        // The header's Settings opens the editor on the table now shown.
        releaseAt(strip, centerOf("Settings"))
        // The editor activity receives edit_table 1, the table on screen at release.
        assertEquals(1, shadowOf(app).nextStartedActivity.getIntExtra("edit_table", -1))
    }

    @Test
    fun swipeInFromABottomStripShowsTheDetectorsTable() {
        startDetector()
        runBlocking {
            // A bottom detector added while the service runs gives a third strip without a
            // restart.
            AppDatabase.getInstance(app).borderDetectorDao()
                .insertOrUpdate(BorderDetectorEntity(null, true, true, 3, 10, 260, 220, "0", 1, true, null))
        }
        waitFor("bottom strip") { strips().size == 3 }
        val strip = strips().first { (it.layoutParams as WindowManager.LayoutParams).gravity == (Gravity.START or Gravity.BOTTOM) }
        // On the bottom strip, a move 150 px up from y 2400 is the swipe in.
        touch(strip, MotionEvent.ACTION_DOWN, 600f, 2400f)
        touch(strip, MotionEvent.ACTION_MOVE, 600f, 2250f)
        deliverOverlayStart()
        // Its action "0" names table 0; an up swipe would show table 1.
        assertEquals(0, OverlayService.activeTable)
    }

    @Test
    fun releaseOverAFolderSwitchesTheGridToItsTable() {
        // A cell in row 8 gives table 1 two more rows than table 2.
        runBlocking { AppDatabase.getInstance(app).gridCellDao().insertAll(listOf(GridCellEntity(null, 1, 8, 0, 1, "Deep", "com.example.deep", null, null))) }
        startDetector()
        val strip = leftStrip()
        swipeIn(strip)
        // Deep's centre is taken while table 1 is shown, for the check after the switch.
        val deep = centerOf("Deep")
        releaseAt(strip, centerOf("More"))

        assertEquals(2, OverlayService.activeTable)
        centerOf("Calc")
        // Row 8 is no longer shown, so its old place is outside the grid.
        OverlayService.updateHoverPosition(deep.first, deep.second)
        assertFalse(OverlayService.isPointerInsideGrid())
        assertNotNull(overlayWindow())
        // Releasing over a folder launches nothing and keeps the overlay shown.
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun releaseOverTheDockBackUsesAccessibilityOrAsksToEnableIt() {
        startDetector()
        val strip = leftStrip()
        swipeIn(strip)
        // Without a connected accessibility service, the release over the dock's System Back shows
        // this toast and closes the overlay.
        releaseAt(strip, centerOf("System Back"))
        assertEquals("QuickDraw: Please enable Accessibility in Settings", ShadowToast.getTextOfLatestToast())
        assertNull(overlayWindow())
        finishOverlay()

        val a11y = Robolectric.buildService(QuickDrawAccessibilityService::class.java).create().also { controllers += it }
        // onServiceConnected is protected, so reflection calls it to make the service count as
        // connected.
        AccessibilityService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(a11y.get())
        // Clears the earlier toast, so the count below covers only the second release.
        ShadowToast.reset()
        swipeIn(strip)
        releaseAt(strip, centerOf("System Back"))
        assertEquals(listOf(AccessibilityService.GLOBAL_ACTION_BACK), shadowOf(a11y.get()).globalActionsPerformed)
        assertEquals(0, ShadowToast.shownToastCount())
    }

    @Test
    fun releaseOverNothingClosesTheOverlayOnlyInPureSwipeMode() {
        startDetector()
        var strip = leftStrip()
        swipeIn(strip)
        centerOf("Maps")
        // The point (2, 5) lies outside the grid. With pure swipe mode off, releasing there keeps
        // the overlay.
        releaseAt(strip, 2f to 5f)
        assertNotNull(overlayWindow())

        runBlocking { QuickDrawPreferences(app).setPureSwipeMode(true) }
        // The preference change makes the service rebuild its strips, so the test waits for a new
        // left strip object and uses that one from then on.
        waitFor("strips rebuilt") { strips().size == 2 && leftStrip() !== strip }
        strip = leftStrip()
        swipeIn(strip)
        releaseAt(strip, 2f to 5f)
        // In pure swipe mode, the same release closes the overlay and launches nothing.
        assertNull(overlayWindow())
        assertNull(shadowOf(app).nextStartedActivity)
    }

    private companion object {
        const val MAPS = "com.example.maps"
    }
}
