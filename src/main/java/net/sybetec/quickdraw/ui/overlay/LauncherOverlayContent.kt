/*
 * Draws the overlay panel: a row of table tabs with Settings and Close buttons, a grid of cells,
 * and a dock of five system buttons. It also turns pointer positions reported by OverlayService
 * into hover highlights and actions. As each tab, button and cell is laid out, it stores its
 * on-screen bounds in one of two maps. The hover listener hit-tests pointer coordinates against
 * those maps, falls back to the nearest cell inside the grid, and runs the chosen action on
 * release. Cells come from a database flow that is mirrored into GridCellCache. handleCellAction
 * turns a cell into a table switch, an app launch, a parsed intent or a delayed system action.
 */
package net.sybetec.quickdraw.ui.overlay

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Handler
import android.os.Looper
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.FlashlightOn
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.ViewCarousel
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.times
import java.util.concurrent.ConcurrentHashMap
import net.sybetec.quickdraw.data.db.AppDatabase
import net.sybetec.quickdraw.data.db.entities.GridCellEntity
import net.sybetec.quickdraw.data.preferences.QuickDrawPreferences
import net.sybetec.quickdraw.model.CellType
import net.sybetec.quickdraw.service.OverlayService
import net.sybetec.quickdraw.ui.settings.MainActivity
import net.sybetec.quickdraw.ui.theme.QuickDrawTheme
import net.sybetec.quickdraw.util.GridCellCache
import net.sybetec.quickdraw.util.HapticUtils
import net.sybetec.quickdraw.util.SystemActionUtils

/**
 * Full-fledged cell selector replacement launcher overlay.
 * Features:
 * - Top part: Tables navigation selector with Settings and Close buttons.
 * - Middle part: The dynamic table grid.
 * - Bottom part: 5 fixed buttons (Back, Home, Recents, Torch, Notifications).
 * - Gesture-based cell selection using global overlay pointer events.
 */
@Composable
fun LauncherOverlayContent(
    tableId: Int,
    onDismiss: () -> Unit,
    onLaunch: (Intent) -> Unit,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    // Remembered, so one database handle lasts across recompositions and both DAO flows below are
    // built from it.
    val database = remember { AppDatabase.getInstance(context) }
    // One preferences object per composition; every preference flow collected below reads from it.
    val preferences = remember { QuickDrawPreferences(context) }

    // The LaunchedEffect below resets this when the caller passes a new tableId. It stays one
    // state object, so the hover listener registered once reads and writes the table shown. Tab
    // and folder switches change only this local value and the service.
    var currentTableId by remember { mutableIntStateOf(tableId) }

    // Sync the actual active table with OverlayService
    LaunchedEffect(tableId) {
        currentTableId = tableId
        // The hover listener reads OverlayService.activeTable, not currentTableId, to find cells,
        // so the service has to learn of every table change. Here it is assigned directly, while
        // tab and folder switches go through updateActiveTable.
        OverlayService.activeTable = tableId
    }

    // Collect cells flows for the selected table from the database
    val initialCells = remember(currentTableId) { GridCellCache.tableCells[currentTableId] ?: emptyList() }
    // Until the query emits, the cached list for this table is shown, so a table seen earlier in
    // the process draws its cells at once. For a table with no cache entry, the initial value is
    // an empty list.
    val liveCells by database.gridCellDao().getCellsForTableFlow(currentTableId).collectAsState(initial = initialCells)

    // Collect all unique table IDs for tab selection navigation
    val allTableIds by database.gridCellDao().getAllTableIdsFlow().collectAsState(initial = listOf(0, 1))

    // Preferences
    val gridRows by preferences.gridRowsFlow.collectAsState(initial = 7)
    // Each initial value is used only until its preference flow emits, so the first frame assumes
    // a 7 by 7 grid.
    val gridCols by preferences.gridColsFlow.collectAsState(initial = 7)
    // A fraction, not a percentage: 0.86 means 86% of the width. It is passed to fillMaxWidth as
    // is and multiplied by screenWidthDp below.
    val gridWidthPercent by preferences.gridWidthPercentFlow.collectAsState(initial = 0.86f)
    // When true, compactScale becomes 1.15 and row and column spacing shrink from 6dp to 4dp.
    val gridRectangularCompact by preferences.gridRectangularCompactFlow.collectAsState(initial = true)
    // These two decide whether vertical swipes dismiss the overlay in the drag modifier; short
    // taps on the backdrop dismiss whatever they are set to.
    val swipeUpEnabled by preferences.swipeUpEnabledFlow.collectAsState(initial = true)
    val swipeDownEnabled by preferences.swipeDownEnabledFlow.collectAsState(initial = true)
    // Passed straight to each GridCellItem.
    val showLabels by preferences.showLabelsFlow.collectAsState(initial = true)

    // Composition callbacks read this value directly. The hover listener reads it through
    // currentHapticEnabled, because the listener is registered once and would otherwise keep its
    // first value.
    val hapticEnabled by preferences.hapticEnabledFlow.collectAsState(initial = true)
    // Only launches from grid cells check this, through the onDismiss wrapper given to
    // handleCellAction; the tab, header and dock actions ignore it.
    val dismissOnLaunch by preferences.dismissOnLaunchFlow.collectAsState(initial = true)
    // Alpha of the panel surface colour; the backdrop mask keeps its own fixed 0.45 alpha.
    val overlayOpacity by preferences.overlayOpacityFlow.collectAsState(initial = 0.95f)
    // iconScale is divided by 0.85 when sizing cells, so the default 0.85 keeps the base size at
    // 50dp, or 64dp on tablets.
    val iconScale by preferences.iconScaleFlow.collectAsState(initial = 0.85f)

    // Bounds registries to run active hover calculations
    val cellRegistry = remember { ConcurrentHashMap<Pair<Int, Int>, Rect>() }
    // Holds tabs, the Settings and Close buttons, and the dock actions; a button laid out again
    // overwrites its own entry. cellRegistry, keyed by (row, column), holds only grid slots.
    val tabRegistry = remember { mutableStateMapOf<HoverTarget, Rect>() }

    // Written by the hover listener and by table switches, and read during composition to enlarge
    // and tint the hovered element. Null means nothing is hovered.
    val hoverTarget = remember { mutableStateOf<HoverTarget?>(null) }

    // Select which cell list to render: Live DB update preferred, fallback to memory-cached instance
    val activeCells = if (liveCells.isNotEmpty() && liveCells.first().tableId == currentTableId) {
        liveCells
    } else {
        // Used when the live list is empty, or still belongs to the previous table because the
        // flow has not emitted for the new id yet. The cache for the new table is then shown, and
        // if that is missing too, liveCells is drawn as it is. For example, after switching from
        // table 0 to 2, liveCells still holds rows of table 0, so GridCellCache entry 2 is used if
        // present.
        GridCellCache.tableCells[currentTableId] ?: liveCells
    }

    // Update memory cache whenever live cells update
    LaunchedEffect(currentTableId, liveCells) {
        // Only a list whose first row belongs to the current table is stored, so a late emission
        // for the previous table never lands under the new id, and an empty result is never
        // cached.
        if (liveCells.isNotEmpty() && liveCells.first().tableId == currentTableId) {
            GridCellCache.tableCells[currentTableId] = liveCells
        }
    }

    // Pointer offset and grid edge tolerances in pixels
    val globalSpacing = 14.dp
    // Converted with the current density. The listener subtracts globalSpacingPx from every y
    // before hit-testing, and cellPadXPx and cellPadYPx widen the grid's bounding box on each
    // side.
    val globalSpacingPx = with(LocalDensity.current) { globalSpacing.toPx() }
    val cellPadX = 8.dp
    val cellPadXPx = with(LocalDensity.current) { cellPadX.toPx() }
    val cellPadY = 8.dp
    val cellPadYPx = with(LocalDensity.current) { cellPadY.toPx() }

    // Register gesture listener from OverlayService
    val currentActiveCells = rememberUpdatedState(activeCells)
    // Each wrapper is a state that the once-registered listener can read. It therefore sees the
    // latest launch and dismiss callbacks and preference values, not those captured when it was
    // installed.
    val currentOnLaunchService = rememberUpdatedState(onLaunch)
    val currentOnDismiss = rememberUpdatedState(onDismiss)
    val currentHapticEnabled = rememberUpdatedState(hapticEnabled)
    val currentDismissOnLaunch = rememberUpdatedState(dismissOnLaunch)

    // Keyed on Unit, so the listener is installed once for this composition. Anything it reads
    // that can change must reach it through a state object: the current wrappers, hoverTarget, the
    // two registries or OverlayService.activeTable.
    DisposableEffect(Unit) {
        // The callback gets pointer coordinates and whether the pointer was lifted. While the
        // pointer moves, it only updates hover state and returns true. On release it runs the
        // target's action and returns true, or returns false when there was neither a target nor
        // an earlier hover.
        OverlayService.setHoverListener { x, y, isReleased ->
            // Adjust y to grid top offset
            val gridY = y - globalSpacingPx
            // This shifted pointer is used for both the cell and the tab hit-tests, so every
            // registered rect is compared against the shifted y.
            val pointer = Offset(x, gridY)

            // Cells of the table the service reports as active
            val activeTable = OverlayService.activeTable
            // The cache comes first. The composed list is used only if it belongs to the service's
            // active table; otherwise no entity is found, and a hovered position carries a null
            // cell.
            val curCells = GridCellCache.tableCells[activeTable]
                ?: if (currentActiveCells.value.firstOrNull()?.tableId == activeTable) {
                    currentActiveCells.value
                } else {
                    emptyList()
                }

            // Tab, header button or system action under the pointer
            val foundTarget = tabRegistry.entries.find { it.value.contains(pointer) }?.key

            // Padded bounding box around all registered cells
            val minLeft = cellRegistry.values.minOfOrNull { it.left }
            val maxRight = cellRegistry.values.maxOfOrNull { it.right }
            val minTop = cellRegistry.values.minOfOrNull { it.top }
            val maxBottom = cellRegistry.values.maxOfOrNull { it.bottom }
            // All four are null only when no cell has been laid out yet, and the pointer then
            // counts as outside. For example, cells spanning x 100 to 700 with a cellPadXPx of 20
            // accept x from 80 to 720.
            val isWithinGridBounds = minLeft != null && maxRight != null && minTop != null && maxBottom != null &&
                x in (minLeft - cellPadXPx)..(maxRight + cellPadXPx) &&
                gridY in (minTop - cellPadYPx)..(maxBottom + cellPadYPx)

            // Sent on every move and release, whatever the result. Each table switch below sets it
            // back to true.
            OverlayService.setPointerInsideGrid(isWithinGridBounds)

            // An exact hit comes first; the nearest-centre search below runs only when the pointer
            // is in a gap between cells or in the padded margin.
            val foundCellTarget = cellRegistry.entries.find { it.value.contains(pointer) }?.key

            // Nearest cell fallback while the pointer stays within the grid bounds
            var targetCellPos: Pair<Int, Int>? = null
            if (foundCellTarget != null) {
                targetCellPos = foundCellTarget
            } else if (isWithinGridBounds && cellRegistry.isNotEmpty()) {
                // Squared distances are compared, which picks the same cell as the true distance
                // without a square root. For example, a pointer at (105, 50) between centres (90,
                // 50) and (130, 50) gives 225 against 625, so the left cell wins. On a tie, the
                // first entry iterated is kept because the test is strict.
                var minDist = Float.MAX_VALUE
                var closestPos: Pair<Int, Int>? = null
                cellRegistry.entries.forEach { (key, bounds) ->
                    val dx = x - bounds.center.x
                    val dy = gridY - bounds.center.y
                    val dist = dx * dx + dy * dy
                    if (dist < minDist) {
                        minDist = dist
                        closestPos = key
                    }
                }
                targetCellPos = closestPos
            }

            // A registered slot with no matching entity gives null here, but its position can
            // still become the hover target.
            val targetGridCell = targetCellPos?.let { pos ->
                curCells.find { cell -> cell.row == pos.first && cell.column == pos.second }
            }

            if (!isReleased) {
                // A cell position, even an empty slot, wins over a tab or button under the same
                // pointer, so overlapping padded areas resolve to the grid.
                val finalTarget = when {
                    targetCellPos != null -> HoverTarget.Cell(targetCellPos.first, targetCellPos.second, targetGridCell)
                    else -> foundTarget
                }
                // Feedback fires only when the target changes to a non-null one. Moving inside one
                // cell, or moving off every target, is silent.
                if (finalTarget != hoverTarget.value) {
                    hoverTarget.value = finalTarget
                    if (finalTarget != null && currentHapticEnabled.value) {
                        HapticUtils.performHapticFeedback(context)
                    }
                }
                true
            } else {
                // Release triggered! Execute action!
                val cellTargetToExecute = targetGridCell ?: (hoverTarget.value as? HoverTarget.Cell)?.cell
                // A lift over no tab falls back to the last hovered target, so a release just past
                // a button still triggers it. cellTargetToExecute falls back in the same way to
                // the last hovered cell's entity.
                val finalTarget = foundTarget ?: hoverTarget.value
                // Cleared before any action runs, so the highlight disappears even when the action
                // switches tables or dismisses the overlay.
                hoverTarget.value = null

                // Handle specific cell grid item click
                if (cellTargetToExecute != null && cellTargetToExecute.type != CellType.EMPTY.value) {
                    if (currentHapticEnabled.value) HapticUtils.performHapticFeedback(context)
                    // The dismiss wrapper checks dismissOnLaunch at call time. The onSwitchTable
                    // wrapper updates both the local table and the service, so the next hover
                    // event reads the new table's cells.
                    handleCellAction(
                        context = context,
                        cell = cellTargetToExecute,
                        onLaunch = currentOnLaunchService.value,
                        onDismiss = { if (currentDismissOnLaunch.value) currentOnDismiss.value() },
                        onSwitchTable = { newTable ->
                            currentTableId = newTable
                            OverlayService.updateActiveTable(newTable)
                            OverlayService.setPointerInsideGrid(true)
                            hoverTarget.value = null
                        }
                    )
                    true
                } else if (finalTarget != null) {
                    // Dock system actions, header buttons or tabs the pointer was lifted over
                    when (val ft = finalTarget) {
                        is HoverTarget.TableTab -> {
                            // Lifting over a tab switches tables without dismissing and resets the
                            // grid flag to true.
                            currentTableId = ft.tableId
                            OverlayService.updateActiveTable(ft.tableId)
                            OverlayService.setPointerInsideGrid(true)
                            hoverTarget.value = null
                        }
                        is HoverTarget.SystemAction -> {
                            if (currentHapticEnabled.value) HapticUtils.performHapticFeedback(context)
                            // Id 27 toggles the torch and leaves the overlay open; any other dock
                            // action dismisses first.
                            if (ft.actionId == 27) {
                                SystemActionUtils.toggleTorch(context)
                            } else {
                                currentOnDismiss.value()
                                // The action is posted to the main looper 80 ms after onDismiss is
                                // called, so it runs after the dismiss call has returned.
                                Handler(Looper.getMainLooper()).postDelayed({
                                    SystemActionUtils.executeSystemAction(context, ft.actionId)
                                }, 80)
                            }
                        }
                        is HoverTarget.Close -> {
                            if (currentHapticEnabled.value) HapticUtils.performHapticFeedback(context)
                            // Closes the overlay whatever dismissOnLaunch is set to.
                            currentOnDismiss.value()
                        }
                        is HoverTarget.Settings -> {
                            if (currentHapticEnabled.value) HapticUtils.performHapticFeedback(context)
                            currentOnDismiss.value()
                            // The edit_table extra carries the table shown at release time.
                            // Dismissal is requested before the intent is handed to onLaunch.
                            val settingsIntent = Intent(context, MainActivity::class.java).apply {
                                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                putExtra("edit_table", currentTableId)
                            }
                            currentOnLaunchService.value(settingsIntent)
                        }
                        else -> Unit
                    }
                    // Also reached when the only target is a hovered empty slot. That matches no
                    // branch, does nothing, and still reports the release as handled.
                    true
                } else {
                    // Nothing under the pointer and no earlier hover, so the release is reported
                    // as unhandled.
                    false
                }
            }
        }
        HoverListenerDisposable()
    }

    // Back press handler, registered disabled
    BackHandler(enabled = false) { onDismiss() }
    // We listen on tableId changes to sync service updates
    LaunchedEffect(tableId) {
        // Runs on the same key as the earlier LaunchedEffect and assigns the same two values.
        currentTableId = tableId
        OverlayService.activeTable = tableId
    }

    // The outer box fills the screen with a black mask at 45% alpha, and the panel is centred on
    // it.
    QuickDrawTheme {
        BoxWithConstraints(
            modifier = modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.45f)), // Semi transparent dark mask
            contentAlignment = Alignment.Center
        ) {
            val density = LocalDensity.current
            // maxHeight is only the key for pointerInput, so the gesture detector restarts when
            // the available height changes.
            val screenHeightPx = with(density) { maxHeight.toPx() }
            // A net vertical travel of at least 120dp counts as a swipe.
            val dragThresholdPx = with(density) { 120.dp.toPx() }

            // Swipes past the threshold or taps outside the panel dismiss the overlay
            val dragModifier = Modifier
                .pointerInput(screenHeightPx) {
                    // Each gesture waits for the first down, consumed or not, and follows that
                    // pointer until it lifts or drops out of the events. It then decides by net
                    // vertical travel.
                    awaitEachGesture {
                        val down = awaitFirstDown(requireUnconsumed = false)
                        // The panel Surface absorbs clicks, so a down inside the panel arrives
                        // here already consumed and marks the gesture as started on content. A
                        // short tap inside the panel therefore does not dismiss, while a short tap
                        // on the backdrop does.
                        val startedOnContent = down.isConsumed
                        var endY = down.position.y
                        while (true) {
                            // If the tracked pointer is missing from an event, the loop ends with
                            // its last known y.
                            val change = awaitPointerEvent().changes.firstOrNull { it.id == down.id } ?: break
                            endY = change.position.y
                            if (!change.pressed) break
                        }
                        // Negative values mean upward travel. With the threshold at 300px, moving
                        // from y 1500 to 1150 gives -350, an up swipe that dismisses only if
                        // swipeUpEnabled is set. A travel of -100 is not a swipe, so the result
                        // depends on where the gesture started.
                        val dragY = endY - down.position.y
                        val shouldDismiss = when {
                            dragY <= -dragThresholdPx -> swipeUpEnabled
                            dragY >= dragThresholdPx -> swipeDownEnabled
                            else -> !startedOnContent
                        }
                        if (shouldDismiss) {
                            if (hapticEnabled) HapticUtils.performHapticFeedback(context)
                            onDismiss()
                        }
                    }
                }

            // Sizing uses the configuration's screen dimensions in dp, not the constraints of this
            // box.
            val screenInfo = LocalConfiguration.current
            val screenWidthDp = screenInfo.screenWidthDp.dp
            val screenHeightDp = screenInfo.screenHeightDp.dp
            val isLandscape = screenInfo.orientation == Configuration.ORIENTATION_LANDSCAPE
            // Both screen dimensions must be at least 600dp, so a phone in landscape is not
            // treated as a tablet.
            val isTablet = screenInfo.screenWidthDp >= 600 && screenInfo.screenHeightDp >= 600

            // Fixed max rows/cols mapping: union of DB content max index and settings count
            val calculatedMaxRow = activeCells.maxOfOrNull { it.row } ?: -1
            val calculatedMaxCol = activeCells.maxOfOrNull { it.column } ?: -1
            // The grid shows the larger of the configured size and the size the stored cells need,
            // and at least 1. For example, 7 configured rows with the deepest cell at row 8 give 9
            // rows; with no cells, -1 + 1 = 0 loses to 7.
            val effectiveRows = maxOf(gridRows, calculatedMaxRow + 1).coerceAtLeast(1)
            val effectiveCols = maxOf(gridCols, calculatedMaxCol + 1).coerceAtLeast(1)
            // Bounds of positions no longer shown are dropped, so hover and snapping only target
            // cells on screen.
            LaunchedEffect(effectiveRows, effectiveCols) {
                // Drops bounds for positions outside the new size. Positions still shown are
                // overwritten at their next layout.
                cellRegistry.keys.removeAll { it.first >= effectiveRows || it.second >= effectiveCols }
            }

            // Compact mode stretches rows and tightens spacing
            val compactScale = if (gridRectangularCompact) 1.15f else 1.0f
            val rowSpacing = if (gridRectangularCompact) 4.dp else 6.dp
            val colSpacing = if (gridRectangularCompact) 4.dp else 6.dp

            // Adaptive rows base size
            val availableHeight = (screenHeightDp - 130.dp).coerceAtLeast(240.dp)
            // availableHeight is the screen height minus 130dp, but at least 240dp. For example,
            // an 800dp screen with 7 rows in compact mode gives 670 / 7 ≈ 95.7dp, times 1.15 ≈
            // 110dp.
            val adaptiveIconSize = (availableHeight / effectiveRows).coerceAtLeast(36.dp) * compactScale

            // Cell size bounded by the preferred icon size
            val baseIconSize = minOf((if (isTablet) 64.dp else 50.dp) * (iconScale / 0.85f), adaptiveIconSize).coerceIn(36.dp, 80.dp)
            // The icon size is the smaller of the preferred and adaptive sizes, clamped to 36 to
            // 80dp; with the 110dp above and default scale on a phone, it is 50dp. Total width
            // adds the column gaps and 48dp: 7 × 50 + 6 × 4 + 48 = 422dp.
            val gridTotalWidth = baseIconSize * effectiveCols + (effectiveCols - 1) * colSpacing + 48.dp

            // Calculate grid dynamic width container
            val gridModifier = if (isTablet) {
                // On tablets and landscape phones, the width is the fraction of screen width,
                // capped at the grid's needed width, which is raised to at least 400dp. For
                // example, 1000dp × 0.86 = 860, capped at max(422, 400) = 422dp.
                Modifier.width((screenWidthDp * gridWidthPercent).coerceAtMost(gridTotalWidth.coerceAtLeast(400.dp)))
            } else {
                if (isLandscape) {
                    Modifier.width((screenWidthDp * gridWidthPercent).coerceAtMost(gridTotalWidth.coerceAtLeast(400.dp)))
                } else {
                    // Portrait phones take the fraction of the available width with no cap, so
                    // gridTotalWidth has no effect there.
                    Modifier.fillMaxWidth(gridWidthPercent)
                }
            }

            // Full screen touch interceptor
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .then(dragModifier),
                contentAlignment = Alignment.Center
            ) {
                // The floating grid container
                Surface(
                    modifier = Modifier
                        .then(gridModifier)
                        .padding(horizontal = 6.dp, vertical = 8.dp)
                        .shadow(16.dp, RoundedCornerShape(24.dp))
                        .clip(RoundedCornerShape(24.dp)) // Modern elegant clean rounded corners
                        .clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null
                        ) {}, // Absorb clicks
                    color = MaterialTheme.colorScheme.surface.copy(alpha = overlayOpacity),
                    tonalElevation = 6.dp
                ) {
                    // Stacks, in order, the header row, the scrolling grid and the dock. Their
                    // bounds are what the listener hit-tests, so changing this layout moves every
                    // hover target.
                    Column(
                        modifier = Modifier.padding(12.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // 1. Top row: Tab Selector, Settings & Close
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // Weight 1 makes the tabs take all the width left after the Settings
                            // and Close buttons.
                            Row(
                                modifier = Modifier.weight(1f),
                                horizontalArrangement = Arrangement.spacedBy(6.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // Tables 0 and 1 are always listed
                                val tabIds = remember(allTableIds) { (listOf(0, 1) + allTableIds).distinct().sorted() }
                                // Tabs 0 and 1 appear even when the database has no cells for
                                // them, and IDs are sorted in ascending order. Each chip records
                                // its bounds as a TableTab target, so lifting over it switches
                                // tables.
                                tabIds.forEach { tabIdItem ->
                                    val tabName = tableName(tabIdItem)

                                    // A tap switches tables locally and in the service, just as a
                                    // release over the chip does.
                                    FilterChip(
                                        selected = currentTableId == tabIdItem,
                                        onClick = {
                                            if (hapticEnabled) HapticUtils.performHapticFeedback(context)
                                            currentTableId = tabIdItem
                                            OverlayService.updateActiveTable(tabIdItem)
                                            OverlayService.setPointerInsideGrid(true)
                                        },
                                        label = { Text(tabName, style = MaterialTheme.typography.labelMedium) },
                                        modifier = Modifier
                                            .onGloballyPositioned { coords ->
                                                if (coords.isAttached) {
                                                    // Chip bounds are stored without padding, unlike the
                                                    // header and dock buttons.
                                                    tabRegistry[HoverTarget.TableTab(tabIdItem)] = coords.boundsInRoot()
                                                }
                                            }
                                    )
                                }
                            }

                            // 2. Settings & Close buttons at the end of the top row
                            Row(
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // Hover state, set only by the listener, enlarges the button by
                                // 25% and fills its background.
                                val isSettingsHover = hoverTarget.value == HoverTarget.Settings
                                // A tap here launches settings without calling onDismiss, while a
                                // release over Settings in the listener dismisses first.
                                IconButton(
                                    onClick = {
                                        if (hapticEnabled) HapticUtils.performHapticFeedback(context)
                                        val settingsIntent = Intent(context, MainActivity::class.java).apply {
                                            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                            putExtra("edit_table", currentTableId)
                                        }
                                        onLaunch(settingsIntent)
                                    },
                                    modifier = Modifier
                                        .scale(if (isSettingsHover) 1.25f else 1.0f)
                                        .background(
                                            if (isSettingsHover) MaterialTheme.colorScheme.primaryContainer else Color.Transparent,
                                            RoundedCornerShape(12.dp)
                                        )
                                        .onGloballyPositioned { coords ->
                                            if (coords.isAttached) {
                                                val rect = coords.boundsInRoot()
                                                // The hover target reaches 16dp past each side of
                                                // the button.
                                                val padPx = with(density) { 16.dp.toPx() }
                                                val expandedRect = Rect(rect.left - padPx, rect.top - padPx, rect.right + padPx, rect.bottom + padPx)
                                                tabRegistry[HoverTarget.Settings] = expandedRect
                                            }
                                        }
                                ) {
                                    Icon(
                                        Icons.Default.Settings,
                                        contentDescription = "Settings",
                                        tint = if (isSettingsHover) MaterialTheme.colorScheme.onPrimaryContainer else MaterialTheme.colorScheme.onSurfaceVariant
                                    )
                                }

                                val isCloseHover = hoverTarget.value == HoverTarget.Close
                                // A tap dismisses directly; the padded bounds below let a release
                                // nearby do the same through the listener.
                                IconButton(
                                    onClick = { onDismiss() },
                                    modifier = Modifier
                                        .scale(if (isCloseHover) 1.25f else 1.0f)
                                        .background(
                                            if (isCloseHover) MaterialTheme.colorScheme.primaryContainer else Color.Transparent,
                                            RoundedCornerShape(12.dp)
                                        )
                                        .onGloballyPositioned { coords ->
                                            if (coords.isAttached) {
                                                val rect = coords.boundsInRoot()
                                                val padPx = with(density) { 16.dp.toPx() }
                                                val expanded = Rect(rect.left - padPx, rect.top - padPx, rect.right + padPx, rect.bottom + padPx)
                                                // Stored under the Close target, which the listener
                                                // maps to a dismissal.
                                                tabRegistry[HoverTarget.Close] = expanded
                                            }
                                        }
                                ) {
                                    Icon(
                                        Icons.Default.Close,
                                        contentDescription = "Close",
                                        tint = if (isCloseHover) MaterialTheme.colorScheme.onPrimaryContainer else MaterialTheme.colorScheme.onSurfaceVariant
                                    )
                                }
                            }
                        }

                        Spacer(modifier = Modifier.height(12.dp))

                        // The grid scrolls when its rows are taller than availableHeight. Cell
                        // bounds are stored in root coordinates whenever a slot is positioned.
                        val verticalScrollState = rememberScrollState()

                        // 3. Middle Area: Grid Table mapping the item size
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(max = availableHeight)
                                .verticalScroll(verticalScrollState),
                            verticalArrangement = Arrangement.spacedBy(rowSpacing),
                            horizontalAlignment = Alignment.Start
                        ) {
                            // Every row from 0 to effectiveRows - 1 is drawn, whether or not it
                            // has cells.
                            for (r in 0 until effectiveRows) {
                                Row(
                                    modifier = Modifier.fillMaxWidth(),
                                    horizontalArrangement = Arrangement.spacedBy(colSpacing),
                                    verticalAlignment = Alignment.Top
                                ) {
                                    // Each slot has weight 1, so cells share the row width
                                    // equally; baseIconSize affects only the container width.
                                    for (c in 0 until effectiveCols) {
                                        // A linear search for each slot; a slot with no entity is
                                        // drawn with null.
                                        val cellItem = activeCells.find { it.row == r && it.column == c }

                                        // Is this specific cell currently hovered?
                                        val isHovered = (hoverTarget.value as? HoverTarget.Cell)?.let { it.row == r && it.col == c } ?: false

                                        // A tap on a filled cell runs handleCellAction. A tap on
                                        // an empty or null slot, and any long press, opens
                                        // MainActivity with the table, row and column as extras.
                                        GridCellItem(
                                            entity = cellItem,
                                            showLabel = showLabels,
                                            onClick = {
                                                if (hapticEnabled) HapticUtils.performHapticFeedback(context)
                                                if (cellItem != null && cellItem.type != CellType.EMPTY.value) {
                                                    handleCellAction(
                                                        context = context,
                                                        cell = cellItem,
                                                        onLaunch = onLaunch,
                                                        onDismiss = { if (dismissOnLaunch) onDismiss() },
                                                        onSwitchTable = { newTable ->
                                                            currentTableId = newTable
                                                            OverlayService.updateActiveTable(newTable)
                                                            OverlayService.setPointerInsideGrid(true)
                                                            hoverTarget.value = null
                                                        }
                                                    )
                                                } else {
                                                    // Empty cell opens the editor for it
                                                    val editIntent = Intent(context, MainActivity::class.java).apply {
                                                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                                        putExtra("edit_table", currentTableId)
                                                        putExtra("edit_row", r)
                                                        putExtra("edit_col", c)
                                                    }
                                                    onLaunch(editIntent)
                                                }
                                            },
                                            onLongClick = {
                                                if (hapticEnabled) HapticUtils.performHapticFeedback(context)
                                                val editIntent = Intent(context, MainActivity::class.java).apply {
                                                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                                    putExtra("edit_table", currentTableId)
                                                    putExtra("edit_row", r)
                                                    putExtra("edit_col", c)
                                                }
                                                onLaunch(editIntent)
                                            },
                                            modifier = Modifier
                                                .weight(1f)
                                                .onGloballyPositioned { coords ->
                                                    if (coords.isAttached) {
                                                        // Keyed by slot position rather than by entity, so
                                                        // empty slots are hover targets too.
                                                        cellRegistry[Pair(r, c)] = coords.boundsInRoot()
                                                    }
                                                },
                                            iconScale = iconScale,
                                            isHovered = isHovered,
                                            compactScale
                                        )
                                    }
                                }
                            }
                        }

                        Spacer(modifier = Modifier.height(8.dp))

                        // 4. Bottom Fixed System Actions Dock Bar
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceEvenly,
                            verticalAlignment = Alignment.Top
                        ) {
                            // Hover areas reach further below the dock buttons
                            val dockPadPx = with(density) { 16.dp.toPx() }
                            // Dock targets grow 16dp to the left, right and top, and 32dp
                            // downward. At 3px per dp, a button at (100,2000) to (244,2144) covers
                            // (52,1952) to (292,2240).
                            val dockBottomPadPx = with(density) { 32.dp.toPx() }

                            // I. Back button
                            val isBackHovered = hoverTarget.value == HoverTarget.SystemAction(CellType.SYSTEM_BACK.value)
                            // A tap dismisses and then schedules the system action 80 ms later.
                            // The button's hover target is registered under the same action id, so
                            // the listener's SystemAction branch runs the same action.
                            IconButton(
                                onClick = {
                                    if (hapticEnabled) HapticUtils.performHapticFeedback(context)
                                    onDismiss()
                                    Handler(Looper.getMainLooper()).postDelayed({
                                        SystemActionUtils.executeSystemAction(context, CellType.SYSTEM_BACK.value)
                                    }, 80)
                                },
                                modifier = Modifier
                                    .scale(if (isBackHovered) 1.25f else 1.0f)
                                    .background(
                                        if (isBackHovered) MaterialTheme.colorScheme.primaryContainer else Color.Transparent,
                                        RoundedCornerShape(12.dp)
                                    )
                                    .onGloballyPositioned { coords ->
                                        if (coords.isAttached) {
                                            val rect = coords.boundsInRoot()
                                            tabRegistry[HoverTarget.SystemAction(CellType.SYSTEM_BACK.value)] = Rect(rect.left - dockPadPx, rect.top - dockPadPx, rect.right + dockPadPx, rect.bottom + dockBottomPadPx)
                                        }
                                    }
                            ) {
                                Icon(
                                    Icons.AutoMirrored.Filled.ArrowBack,
                                    "System Back",
                                    tint = if (isBackHovered) MaterialTheme.colorScheme.onPrimaryContainer else MaterialTheme.colorScheme.onSurface
                                )
                            }

                            // II. Home button
                            val isHomeHovered = hoverTarget.value == HoverTarget.SystemAction(CellType.HOME.value)
                            // Same pattern as Back, using the HOME action id.
                            IconButton(
                                onClick = {
                                    if (hapticEnabled) HapticUtils.performHapticFeedback(context)
                                    onDismiss()
                                    Handler(Looper.getMainLooper()).postDelayed({
                                        SystemActionUtils.executeSystemAction(context, CellType.HOME.value)
                                    }, 80)
                                },
                                modifier = Modifier
                                    .scale(if (isHomeHovered) 1.25f else 1.0f)
                                    .background(
                                        if (isHomeHovered) MaterialTheme.colorScheme.primaryContainer else Color.Transparent,
                                        RoundedCornerShape(12.dp)
                                    )
                                    .onGloballyPositioned { coords ->
                                        if (coords.isAttached) {
                                            val rect = coords.boundsInRoot()
                                            tabRegistry[HoverTarget.SystemAction(CellType.HOME.value)] = Rect(rect.left - dockPadPx, rect.top - dockPadPx, rect.right + dockPadPx, rect.bottom + dockBottomPadPx)
                                        }
                                    }
                            ) {
                                Icon(
                                    Icons.Default.Home,
                                    "System Home",
                                    tint = if (isHomeHovered) MaterialTheme.colorScheme.onPrimaryContainer else MaterialTheme.colorScheme.onSurface
                                )
                            }

                            // III. Recents button
                            val isRecentsHovered = hoverTarget.value == HoverTarget.SystemAction(CellType.SYSTEM_RECENTS.value)
                            // Same pattern, using the recents action id.
                            IconButton(
                                onClick = {
                                    if (hapticEnabled) HapticUtils.performHapticFeedback(context)
                                    onDismiss()
                                    Handler(Looper.getMainLooper()).postDelayed({
                                        SystemActionUtils.executeSystemAction(context, CellType.SYSTEM_RECENTS.value)
                                    }, 80)
                                },
                                modifier = Modifier
                                    .scale(if (isRecentsHovered) 1.25f else 1.0f)
                                    .background(
                                        if (isRecentsHovered) MaterialTheme.colorScheme.primaryContainer else Color.Transparent,
                                        RoundedCornerShape(12.dp)
                                    )
                                    .onGloballyPositioned { coords ->
                                        if (coords.isAttached) {
                                            val rect = coords.boundsInRoot()
                                            tabRegistry[HoverTarget.SystemAction(CellType.SYSTEM_RECENTS.value)] = Rect(rect.left - dockPadPx, rect.top - dockPadPx, rect.right + dockPadPx, rect.bottom + dockBottomPadPx)
                                        }
                                    }
                            ) {
                                Icon(
                                    Icons.Default.ViewCarousel,
                                    "System Recents",
                                    tint = if (isRecentsHovered) MaterialTheme.colorScheme.onPrimaryContainer else MaterialTheme.colorScheme.onSurface
                                )
                            }

                            // IV. Flashlight/Torch button
                            val isTorchHovered = hoverTarget.value == HoverTarget.SystemAction(27)
                            // The torch toggles at once and the overlay stays open.
                            IconButton(
                                onClick = {
                                    if (hapticEnabled) HapticUtils.performHapticFeedback(context)
                                    SystemActionUtils.toggleTorch(context)
                                },
                                modifier = Modifier
                                    .scale(if (isTorchHovered) 1.25f else 1.0f)
                                    .background(
                                        if (isTorchHovered) MaterialTheme.colorScheme.primaryContainer else Color.Transparent,
                                        RoundedCornerShape(12.dp)
                                    )
                                    .onGloballyPositioned { coords ->
                                        if (coords.isAttached) {
                                            val rect = coords.boundsInRoot()
                                            // Registered under id 27, the id that the listener and
                                            // handleCellAction send to toggleTorch.
                                            tabRegistry[HoverTarget.SystemAction(27)] = Rect(rect.left - dockPadPx, rect.top - dockPadPx, rect.right + dockPadPx, rect.bottom + dockBottomPadPx)
                                        }
                                    }
                            ) {
                                Icon(
                                    Icons.Default.FlashlightOn,
                                    "Torch",
                                    tint = if (isTorchHovered) MaterialTheme.colorScheme.onPrimaryContainer else MaterialTheme.colorScheme.onSurface
                                )
                            }

                            // V. Notifications button (Shade)
                            val isNotificationsHovered = hoverTarget.value == HoverTarget.SystemAction(CellType.SYSTEM_NOTIFICATIONS.value)
                            // Same pattern as Back, using the notifications action id.
                            IconButton(
                                onClick = {
                                    if (hapticEnabled) HapticUtils.performHapticFeedback(context)
                                    onDismiss()
                                    Handler(Looper.getMainLooper()).postDelayed({
                                        SystemActionUtils.executeSystemAction(context, CellType.SYSTEM_NOTIFICATIONS.value)
                                    }, 80)
                                },
                                modifier = Modifier
                                    .scale(if (isNotificationsHovered) 1.25f else 1.0f)
                                    .background(
                                        if (isNotificationsHovered) MaterialTheme.colorScheme.primaryContainer else Color.Transparent,
                                        RoundedCornerShape(12.dp)
                                    )
                                    .onGloballyPositioned { coords ->
                                        if (coords.isAttached) {
                                            val rect = coords.boundsInRoot()
                                            tabRegistry[HoverTarget.SystemAction(CellType.SYSTEM_NOTIFICATIONS.value)] = Rect(rect.left - dockPadPx, rect.top - dockPadPx, rect.right + dockPadPx, rect.bottom + dockBottomPadPx)
                                        }
                                    }
                            ) {
                                Icon(
                                    Icons.Default.Notifications,
                                    "Notifications",
                                    tint = if (isNotificationsHovered) MaterialTheme.colorScheme.onPrimaryContainer else MaterialTheme.colorScheme.onSurface
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * The name a table's tab shows, here and in the settings screen.
 */
internal fun tableName(id: Int): String = when (id) {
    // IDs 0 to 3 have fixed names. Any other id, including a negative one, is shown as "Grid"
    // followed by the number.
    0 -> "QuickDraw"
    1 -> "Games"
    2 -> "Finance"
    3 -> "Tools"
    else -> "Grid $id"
}

/**
 * Internal helper to launch what a cell entity contains
 */
private fun handleCellAction(
    context: Context,
    cell: GridCellEntity,
    onLaunch: (Intent) -> Unit,
    onDismiss: () -> Unit,
    onSwitchTable: (Int) -> Unit
) {
    // Folder cells switch tables instead of launching. The ID is read from intentUri,
    // then from action, with quotes stripped, so "'3'" gives 3. Null or non-numeric values in both
    // fields give table 0.
    if (cell.type == CellType.GRID_FOLDER.value) {
        // Switch table
        val targetTableId = cell.intentUri?.replace("'", "")?.replace("\"", "")?.trim()?.toIntOrNull()
            ?: cell.action?.replace("'", "")?.replace("\"", "")?.trim()?.toIntOrNull()
            ?: 0
        // Nothing is launched or dismissed; the caller's onSwitchTable decides what the switch
        // updates.
        onSwitchTable(targetTableId)
        return
    }

    // Direct Launch
    val validPackage = when {
        // A value with a dot and no slash or colon is taken as a package name. action is tried
        // first, then intentUri for APP cells that are not in intent: form. For example,
        // "com.example.app" qualifies, but "com.example/.Main" does not.
        cell.action != null && cell.action.contains(".") && !cell.action.contains("/") && !cell.action.contains(":") -> cell.action
        cell.type == CellType.APP.value && !cell.intentUri.isNullOrEmpty() && !cell.intentUri.startsWith("intent:#") && cell.intentUri.contains(".") && !cell.intentUri.contains("/") -> cell.intentUri
        else -> null
    }

    if (validPackage != null) {
        val pm = context.packageManager
        // If the package has no launch intent, the code goes on to try intentUri.
        val launcherIntent = pm.getLaunchIntentForPackage(validPackage)
        if (launcherIntent != null) {
            launcherIntent.addCategory(Intent.CATEGORY_LAUNCHER)
            launcherIntent.action = Intent.ACTION_MAIN
            onLaunch(launcherIntent)
            // onLaunch runs before onDismiss here, as in the intentUri path below.
            onDismiss()
            return
        }
    }

    // The strings "-1" and "0" are treated the same as an absent intentUri.
    if (!cell.intentUri.isNullOrEmpty() && cell.intentUri != "-1" && cell.intentUri != "0") {
        try {
            val intent: Intent? = when {
                // Strings starting with intent:#Intent or #Intent are parsed with
                // URI_INTENT_SCHEME, then given the MAIN action and the LAUNCHER category if they
                // lack them.
                cell.intentUri.startsWith("intent:#Intent") || cell.intentUri.startsWith("#Intent") -> {
                    val parsed = Intent.parseUri(cell.intentUri, Intent.URI_INTENT_SCHEME)
                    if (parsed.action.isNullOrEmpty()) {
                        parsed.action = Intent.ACTION_MAIN
                    }
                    if (!parsed.hasCategory(Intent.CATEGORY_LAUNCHER)) {
                        parsed.addCategory(Intent.CATEGORY_LAUNCHER)
                    }
                    parsed
                }
                // package/class form. A class starting with a dot is appended to the package, so
                // "com.a/.Main" gives com.a.Main; any parts after the second are ignored.
                cell.intentUri.contains("/") -> {
                    val parts = cell.intentUri.split("/")
                    val pkg = parts[0]
                    val cls = if (parts[1].startsWith(".")) pkg + parts[1] else parts[1]
                    Intent(Intent.ACTION_MAIN).apply {
                        addCategory(Intent.CATEGORY_LAUNCHER)
                        component = ComponentName(pkg, cls)
                    }
                }
                else -> {
                    // Anything else is treated as a package name, and a null result skips
                    // launching.
                    context.packageManager.getLaunchIntentForPackage(cell.intentUri)
                }
            }

            if (intent != null) {
                if (intent.action.isNullOrEmpty()) {
                    intent.action = Intent.ACTION_MAIN
                }
                onLaunch(intent)
                onDismiss()
                return
            }
        } catch (e: Exception) {
            // A parse or lookup error is printed, and handling continues with the torch and
            // system-action checks.
            e.printStackTrace()
        }
    }

    // Reached only when no launch happened.
    if (cell.type == 27) {
        SystemActionUtils.toggleTorch(context)
        return
    }

    // Types other than 0 must match a known system action
    if (cell.type != CellType.EMPTY.value && SystemActionUtils.ALL_SYSTEM_ACTIONS.none { it.type == cell.type }) {
        // EMPTY and known action types go on to dismissal and the delayed system action; any other
        // type ends here without effect.
        return
    }
    // Dismisses first, then runs the action 80 ms later on the main looper, as the dock buttons
    // do, passing cell.action as well.
    onDismiss()
    Handler(Looper.getMainLooper()).postDelayed({
        SystemActionUtils.executeSystemAction(context, cell.type, cell.action)
    }, 80)
}
