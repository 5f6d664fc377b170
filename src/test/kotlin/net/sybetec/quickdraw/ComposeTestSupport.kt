package net.sybetec.quickdraw

import android.database.sqlite.SQLiteDatabase
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.Choreographer
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.AndroidUiFrameClock
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.io.File
import java.time.Duration
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.EmptyCoroutineContext
import net.sybetec.quickdraw.data.db.AppDatabase
import org.robolectric.Shadows.shadowOf

// Drives Compose screens under Robolectric without Compose ui-test (not served for 1.8).

/**
 * Runs what is due on the main looper, advances its clock by [ms], then lays out the Compose
 * windows as a frame would (Robolectric draws no windows, and Compose lays out on draw).
 */
fun idle(ms: Long = 0) {
    val looper = shadowOf(Looper.getMainLooper())
    looper.idle()
    if (ms > 0) looper.idleFor(Duration.ofMillis(ms))
    WindowManagerGlobal.getInstance().windowViews.flatMap(::composeRoots).forEach { it.measureAndLayoutForTest() }
}

/** Room and DataStore work on their own threads: polls [condition], running the main looper between. */
fun waitFor(what: String, timeoutMs: Long = 10_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        idle(20)
        if (condition()) return
        if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
        Thread.sleep(10)
    }
}

/**
 * Compose keeps one AndroidUiDispatcher per JVM, while Robolectric resets the Choreographer and
 * drops posted callbacks between tests: without this (in @Before), effects and flows stall after
 * the first test that shows an activity.
 */
fun rearmComposeDispatcher() {
    val dispatcher = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
    fun field(owner: Class<*>, name: String) = owner.getDeclaredField(name).apply { isAccessible = true }
    val choreographer = Choreographer.getInstance()
    field(AndroidUiDispatcher::class.java, "choreographer").set(dispatcher, choreographer)
    field(AndroidUiFrameClock::class.java, "choreographer").set(dispatcher.frameClock, choreographer)
    field(AndroidUiDispatcher::class.java, "scheduledTrampolineDispatch").setBoolean(dispatcher, false)
    field(AndroidUiDispatcher::class.java, "scheduledFrameDispatch").setBoolean(dispatcher, false)
    dispatcher.dispatch(EmptyCoroutineContext, Runnable { })
}

private fun composeRoots(view: View): List<ViewRootForTest> = when {
    view is ViewRootForTest -> listOf(view)
    view is ViewGroup -> (0 until view.childCount).flatMap { composeRoots(view.getChildAt(it)) }
    else -> emptyList()
}

/** Every Compose semantics node (unmerged tree) in every window. */
fun semanticsNodes(): List<SemanticsNode> {
    val nodes = mutableListOf<SemanticsNode>()
    fun walk(node: SemanticsNode) {
        nodes += node
        node.children.forEach(::walk)
    }
    WindowManagerGlobal.getInstance().windowViews.flatMap(::composeRoots)
        .forEach { walk(it.semanticsOwner.unmergedRootSemanticsNode) }
    return nodes
}

private fun SemanticsNode.texts(): List<String> =
    (config.getOrNull(SemanticsProperties.Text).orEmpty() +
        listOfNotNull(config.getOrNull(SemanticsProperties.EditableText))).map { it.text } +
        config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

fun nodeWithText(text: String, substring: Boolean = false): SemanticsNode? =
    semanticsNodes().firstOrNull { node ->
        node.texts().any { if (substring) it.contains(text) else it == text }
    }

/** Clicks the node showing [text], or its nearest clickable ancestor, then idles. */
fun clickText(text: String, substring: Boolean = false) {
    var node: SemanticsNode? = nodeWithText(text, substring) ?: error("no node with text '$text'")
    while (node != null && SemanticsActions.OnClick !in node.config) node = node.parent
    val action = node?.config?.get(SemanticsActions.OnClick)?.action ?: error("'$text' is not clickable")
    action()
    idle(500)
}

/** Draws all windows to a PNG (the test class needs @GraphicsMode(GraphicsMode.Mode.NATIVE)). */
fun screenshot(file: File) {
    val views = WindowManagerGlobal.getInstance().windowViews
    val bitmap = Bitmap.createBitmap(views.maxOf { it.width }, views.maxOf { it.height }, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    views.forEach { it.draw(canvas) }
    file.parentFile?.mkdirs()
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
}

/**
 * Robolectric keeps static state between tests while each test gets a new app and data folder:
 * call this in @After so the next test's app opens its own database and settings store.
 */
fun resetAppSingletons() {
    // AppDatabase.close() also drops the shared instance.
    val db = AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }
    (db.get(null) as AppDatabase?)?.close()
    val delegate = Class.forName("net.sybetec.quickdraw.data.preferences.QuickDrawPreferencesKt")
        .getDeclaredField("dataStore\$delegate").apply { isAccessible = true }.get(null)
    delegate.javaClass.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(delegate, null)
}

/**
 * An apps_tables database at schema version 7, as an older release left it (no NOT NULL
 * constraints yet), holding the given rows of its apps and b_detector_table tables.
 */
fun legacyDatabase(file: File, cells: List<Array<Any?>>, detectors: List<Array<Any?>>) {
    SQLiteDatabase.openOrCreateDatabase(file, null).apply {
        execSQL("CREATE TABLE apps (_id INTEGER PRIMARY KEY, app_table INTEGER, app_row INTEGER, app_column INTEGER, app_type INTEGER, app_name TEXT, app_intent TEXT, app_action TEXT, app_icon BLOB)")
        execSQL("CREATE TABLE installed_apps (_id INTEGER PRIMARY KEY, pack_name TEXT, label TEXT, icon BLOB, intent TEXT)")
        execSQL("CREATE TABLE b_detector_table (_id INTEGER PRIMARY KEY AUTOINCREMENT, is_enabled INTEGER, is_portrait INTEGER, border INTEGER, width INTEGER, length INTEGER, position INTEGER, action TEXT, appearance INTEGER, haptic INTEGER, bar_color INTEGER)")
        cells.forEach { execSQL("INSERT INTO apps VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)", it) }
        detectors.forEach { execSQL("INSERT INTO b_detector_table VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", it) }
        version = 7
        close()
    }
}
