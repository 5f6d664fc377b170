/*
 * Supplies the Room database for three tables: grid cells in apps, border detector settings in
 * b_detector_table, and installed_apps. When Room opens the database it takes the open delegate
 * built here, which creates and drops the schema, checks each live table against the expected
 * columns, and starts change tracking on open. The change tracker and clearAllTables both use the
 * same three table names. Each DAO accessor hands out a single instance that is built on first use
 * and bound to this database.
 */
package net.sybetec.quickdraw.data.db

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL

import kotlin.reflect.KClass

import net.sybetec.quickdraw.data.db.dao.BorderDetectorDao
import net.sybetec.quickdraw.data.db.dao.BorderDetectorDao_Impl
import net.sybetec.quickdraw.data.db.dao.GridCellDao
import net.sybetec.quickdraw.data.db.dao.GridCellDao_Impl
import net.sybetec.quickdraw.data.db.dao.InstalledAppDao
import net.sybetec.quickdraw.data.db.dao.InstalledAppDao_Impl

@Suppress("DEPRECATION", "UNCHECKED_CAST", "LocalVariableName")
public class AppDatabase_Impl : AppDatabase() {
  /**
   * The DAO is built on first access and then reused. Kotlin's default synchronized lazy means
   * concurrent first calls still produce one instance.
   */
  private val _gridCellDao: Lazy<GridCellDao> = lazy {
    GridCellDao_Impl(this)
  }

  /**
   * Same lazy, single-instance rule as the grid cell DAO.
   */
  private val _borderDetectorDao: Lazy<BorderDetectorDao> = lazy {
    BorderDetectorDao_Impl(this)
  }

  /**
   * Same lazy, single-instance rule as the other two DAOs.
   */
  private val _installedAppDao: Lazy<InstalledAppDao> = lazy {
    InstalledAppDao_Impl(this)
  }

  /**
   * Room calls this when it opens the database. The returned delegate decides whether the schema
   * is created, validated or migrated.
   */
  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // 8 is the schema version that Room compares with the stored one to decide whether migrations
    // run. The first hash is the identity hash written into room_master_table at the end of
    // createAllTables, so changing one without the other makes later opens disagree.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(8, "839cb12f70184e9ee3651547608fafa0", "bae2bf0a0888ae48ff71f8ad4382da9e") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // Only the grid position columns and app_type are NOT NULL. There is no unique index on
        // app_table, app_row and app_column, so REPLACE inserts conflict only on _id, and two rows
        // can share one cell.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `apps` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT, `app_table` INTEGER NOT NULL, `app_row` INTEGER NOT NULL, `app_column` INTEGER NOT NULL, `app_type` INTEGER NOT NULL, `app_name` TEXT, `app_intent` TEXT, `app_action` TEXT, `app_icon` BLOB)")
        // Every column is nullable, with flags stored as INTEGER. A NULL is_enabled therefore
        // never matches the DAO filters that test is_enabled = 1.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `b_detector_table` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT, `is_enabled` INTEGER, `is_portrait` INTEGER, `border` INTEGER, `width` INTEGER, `length` INTEGER, `position` INTEGER, `action` TEXT, `appearance` INTEGER, `haptic` INTEGER, `bar_color` INTEGER)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `installed_apps` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT, `pack_name` TEXT, `label` TEXT, `icon` BLOB, `intent` TEXT)")
        // This bookkeeping table holds the identity hash that Room reads back on later opens to
        // confirm the schema.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '839cb12f70184e9ee3651547608fafa0')")
      }

      // room_master_table is left in place, so only the three data tables are removed.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `apps`")
        connection.execSQL("DROP TABLE IF EXISTS `b_detector_table`")
        connection.execSQL("DROP TABLE IF EXISTS `installed_apps`")
      }

      // Nothing extra is seeded when the file is first created, so every table starts empty.
      public override fun onCreate(connection: SQLiteConnection) {
      }

      // Change tracking must be set up on every open so that Flow queries in the DAOs re-emit
      // after writes.
      public override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      // Runs before any migration. None of these tables are FTS, because the shadow table map in
      // createInvalidationTracker is empty.
      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Builds the expected TableInfo for each table in turn and compares it with what the live
      // database reports. It returns on the first mismatch, so only one broken table is reported
      // at a time.
      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsApps: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // The arguments are name, type, notNull, primary key position and default. _id is key
        // position 1, while every other column is 0.
        _columnsApps.put("_id", TableInfo.Column("_id", "INTEGER", false, 1, null, TableInfo.CREATED_FROM_ENTITY))
        // notNull true here mirrors NOT NULL in the CREATE statement. The two must change together
        // or validation fails.
        _columnsApps.put("app_table", TableInfo.Column("app_table", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsApps.put("app_row", TableInfo.Column("app_row", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsApps.put("app_column", TableInfo.Column("app_column", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsApps.put("app_type", TableInfo.Column("app_type", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsApps.put("app_name", TableInfo.Column("app_name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsApps.put("app_intent", TableInfo.Column("app_intent", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsApps.put("app_action", TableInfo.Column("app_action", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsApps.put("app_icon", TableInfo.Column("app_icon", "BLOB", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // The empty sets require the live table to have no foreign keys or indices. Adding one by
        // hand without updating these makes the comparison fail.
        val _foreignKeysApps: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesApps: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoApps: TableInfo = TableInfo("apps", _columnsApps, _foreignKeysApps, _indicesApps)
        // Reads the actual column, key and index layout of apps from the open connection.
        val _existingApps: TableInfo = read(connection, "apps")
        if (!_infoApps.equals(_existingApps)) {
          // The failure message names the table and its entity class, then prints the expected
          // layout followed by the found layout.
          return ValidationResult(false, """
              |apps(net.sybetec.quickdraw.data.db.entities.GridCellEntity).
              | Expected:
              |""".trimMargin() + _infoApps + """
              |
              | Found:
              |""".trimMargin() + _existingApps)
        }
        // The same check is repeated for b_detector_table. Here every non-key column is nullable,
        // matching its CREATE statement.
        val _columnsBDetectorTable: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsBDetectorTable.put("_id", TableInfo.Column("_id", "INTEGER", false, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBDetectorTable.put("is_enabled", TableInfo.Column("is_enabled", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBDetectorTable.put("is_portrait", TableInfo.Column("is_portrait", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBDetectorTable.put("border", TableInfo.Column("border", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBDetectorTable.put("width", TableInfo.Column("width", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBDetectorTable.put("length", TableInfo.Column("length", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBDetectorTable.put("position", TableInfo.Column("position", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBDetectorTable.put("action", TableInfo.Column("action", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBDetectorTable.put("appearance", TableInfo.Column("appearance", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBDetectorTable.put("haptic", TableInfo.Column("haptic", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBDetectorTable.put("bar_color", TableInfo.Column("bar_color", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysBDetectorTable: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesBDetectorTable: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoBDetectorTable: TableInfo = TableInfo("b_detector_table", _columnsBDetectorTable, _foreignKeysBDetectorTable, _indicesBDetectorTable)
        val _existingBDetectorTable: TableInfo = read(connection, "b_detector_table")
        // A mismatch here is reported only if apps has already passed.
        if (!_infoBDetectorTable.equals(_existingBDetectorTable)) {
          return ValidationResult(false, """
              |b_detector_table(net.sybetec.quickdraw.data.db.entities.BorderDetectorEntity).
              | Expected:
              |""".trimMargin() + _infoBDetectorTable + """
              |
              | Found:
              |""".trimMargin() + _existingBDetectorTable)
        }
        // The same check for installed_apps: four nullable columns plus _id.
        val _columnsInstalledApps: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsInstalledApps.put("_id", TableInfo.Column("_id", "INTEGER", false, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInstalledApps.put("pack_name", TableInfo.Column("pack_name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInstalledApps.put("label", TableInfo.Column("label", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInstalledApps.put("icon", TableInfo.Column("icon", "BLOB", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInstalledApps.put("intent", TableInfo.Column("intent", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysInstalledApps: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesInstalledApps: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoInstalledApps: TableInfo = TableInfo("installed_apps", _columnsInstalledApps, _foreignKeysInstalledApps, _indicesInstalledApps)
        val _existingInstalledApps: TableInfo = read(connection, "installed_apps")
        if (!_infoInstalledApps.equals(_existingInstalledApps)) {
          return ValidationResult(false, """
              |installed_apps(net.sybetec.quickdraw.data.db.entities.InstalledAppEntity).
              | Expected:
              |""".trimMargin() + _infoInstalledApps + """
              |
              | Found:
              |""".trimMargin() + _existingInstalledApps)
        }
        // Reached only when all three tables match.
        return ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  /**
   * There are no FTS shadow tables and no views. Only the three listed tables are observed for
   * changes.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, MutableSet<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "apps", "b_detector_table", "installed_apps")
  }

  public override fun clearAllTables() {
    // The false tells Room there are no foreign keys to handle while clearing. The rows of all
    // three tables are deleted, and the tables themselves stay.
    super.performClear(false, "apps", "b_detector_table", "installed_apps")
  }

  /**
   * Maps each DAO interface to the converter classes its implementation needs, so Room can check
   * that they were supplied.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(GridCellDao::class, GridCellDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(BorderDetectorDao::class, BorderDetectorDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(InstalledAppDao::class, InstalledAppDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * No auto-migration specs are declared, so this returns an empty set.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  /**
   * The empty list means no version step here is handled automatically.
   */
  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Returns the same instance on every call after the first.
   */
  public override fun gridCellDao(): GridCellDao = _gridCellDao.value

  public override fun borderDetectorDao(): BorderDetectorDao = _borderDetectorDao.value

  public override fun installedAppDao(): InstalledAppDao = _installedAppDao.value
}
