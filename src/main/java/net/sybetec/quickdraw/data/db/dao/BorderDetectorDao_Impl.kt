/*
 * Maps BorderDetectorEntity objects to and from rows of `b_detector_table` through Room's
 * connection API. Each nullable field becomes a bound parameter on write and is read back from a
 * column on read. Writes go through two adapter objects built once in init: an insert-or-replace
 * adapter that binds all eleven columns, and a delete adapter that binds only `_id`. Reads prepare
 * a SELECT, look up column indices by name and rebuild one entity per row. Suspending methods run
 * through performSuspending, with reads marked read-only and writes wrapped in a transaction. Flow
 * methods use createFlow, which runs the query again whenever `b_detector_table` is written.
 */
package net.sybetec.quickdraw.data.db.dao

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow
import net.sybetec.quickdraw.data.db.entities.BorderDetectorEntity

/**
 * Implements BorderDetectorDao against one RoomDatabase. The constructor parameter and the private
 * field share the name `__db`, so init assigns it through `this`. Every method below borrows a
 * connection from that database and never holds one between calls.
 */
@Suppress("UNCHECKED_CAST", "LocalVariableName", "REDUNDANT_NULLABLE", "KotlinRedundantDiagnosticSuppress")
class BorderDetectorDao_Impl(
  __db: RoomDatabase,
) : BorderDetectorDao {
  /**
   * Database that every read, write and Flow in this class runs against. It is set once in init
   * and never replaced.
   */
  private val __db: RoomDatabase

  /**
   * Reusable writer for whole entities. insertOrUpdate and insertAll both go through it, so they
   * share the same column order and null handling.
   */
  private val __insertAdapterOfBorderDetectorEntity: EntityInsertAdapter<BorderDetectorEntity>

  /**
   * Reusable deleter keyed only on `_id`. The other ten fields of the passed entity play no part
   * in which row is removed.
   */
  private val __deleteAdapterOfBorderDetectorEntity: EntityDeleteOrUpdateAdapter<BorderDetectorEntity>
  /**
   * Builds both adapters before any method can run. Every suspend write depends on these fields
   * being assigned here.
   */
  init {
    this.__db = __db
    this.__insertAdapterOfBorderDetectorEntity = object : EntityInsertAdapter<BorderDetectorEntity>() {
      // OR REPLACE means that when a new row clashes with an existing one on a uniqueness
      // constraint, SQLite deletes the old row and inserts the new one. Every column is
      // overwritten, including ones the entity leaves null, rather than merged. The eleven
      // placeholders are numbered 1 to 11 in the order listed, and bind must follow that same
      // order.
      public override fun createQuery(): String = "INSERT OR REPLACE INTO `b_detector_table` (`_id`,`is_enabled`,`is_portrait`,`border`,`width`,`length`,`position`,`action`,`appearance`,`haptic`,`bar_color`) VALUES (?,?,?,?,?,?,?,?,?,?,?)"

      // Binds each entity field to its numbered placeholder. A null field becomes SQL NULL, so an
      // entity built with only some fields set still writes a full row with NULL in the rest.
      public override fun bind(statement: SQLiteStatement, entity: BorderDetectorEntity) {
        // A null id is bound as NULL in `_id`. Whether SQLite then assigns a fresh id depends on
        // the column's declaration in the table schema.
        val _tmpId: Long? = entity.id
        if (_tmpId == null) {
          statement.bindNull(1)
        } else {
          statement.bindLong(1, _tmpId)
        }
        // Booleans are stored as integers: true becomes 1, false becomes 0, and null stays null.
        // For example, isEnabled = false binds 0, and that row will not match the `is_enabled = 1`
        // filters used by the enabled-only queries.
        val _tmp: Int? = entity.isEnabled?.let { if (it) 1 else 0 }
        if (_tmp == null) {
          statement.bindNull(2)
        } else {
          statement.bindLong(2, _tmp.toLong())
        }
        val _tmp_1: Int? = entity.isPortrait?.let { if (it) 1 else 0 }
        if (_tmp_1 == null) {
          statement.bindNull(3)
        } else {
          statement.bindLong(3, _tmp_1.toLong())
        }
        // The Int columns are widened to Long because SQLiteStatement only binds 64-bit integers.
        // The value is unchanged, so border = 12 binds 12.
        val _tmpBorder: Int? = entity.border
        if (_tmpBorder == null) {
          statement.bindNull(4)
        } else {
          statement.bindLong(4, _tmpBorder.toLong())
        }
        val _tmpWidth: Int? = entity.width
        if (_tmpWidth == null) {
          statement.bindNull(5)
        } else {
          statement.bindLong(5, _tmpWidth.toLong())
        }
        val _tmpLength: Int? = entity.length
        if (_tmpLength == null) {
          statement.bindNull(6)
        } else {
          statement.bindLong(6, _tmpLength.toLong())
        }
        val _tmpPosition: Int? = entity.position
        if (_tmpPosition == null) {
          statement.bindNull(7)
        } else {
          statement.bindLong(7, _tmpPosition.toLong())
        }
        // action is the only text column. It is bound with bindText, and null still maps to NULL.
        val _tmpAction: String? = entity.action
        if (_tmpAction == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpAction)
        }
        val _tmpAppearance: Int? = entity.appearance
        if (_tmpAppearance == null) {
          statement.bindNull(9)
        } else {
          statement.bindLong(9, _tmpAppearance.toLong())
        }
        // haptic follows the same 1/0/null encoding as isEnabled and isPortrait, and the readers
        // decode it with the matching nonzero-is-true rule.
        val _tmp_2: Int? = entity.haptic?.let { if (it) 1 else 0 }
        if (_tmp_2 == null) {
          statement.bindNull(10)
        } else {
          statement.bindLong(10, _tmp_2.toLong())
        }
        val _tmpBarColor: Int? = entity.barColor
        if (_tmpBarColor == null) {
          statement.bindNull(11)
        } else {
          statement.bindLong(11, _tmpBarColor.toLong())
        }
      }
    }
    // The delete matches by `_id` alone. If the entity's id is null, the placeholder is bound to
    // NULL, and `_id = NULL` is never true in SQL, so no row is removed.
    this.__deleteAdapterOfBorderDetectorEntity = object : EntityDeleteOrUpdateAdapter<BorderDetectorEntity>() {
      public override fun createQuery(): String = "DELETE FROM `b_detector_table` WHERE `_id` = ?"

      public override fun bind(statement: SQLiteStatement, entity: BorderDetectorEntity) {
        val _tmpId: Long? = entity.id
        if (_tmpId == null) {
          statement.bindNull(1)
        } else {
          statement.bindLong(1, _tmpId)
        }
      }
    }
  }

  /**
   * Runs in a write transaction (read-only false, in-transaction true). It returns the row id that
   * SQLite reports for the inserted row, which callers can store as the entity's id after a first
   * insert.
   */
  public override suspend fun insertOrUpdate(detector: BorderDetectorEntity): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfBorderDetectorEntity.insertAndReturnId(_connection, detector)
    _result
  }

  /**
   * Inserts the whole list through one adapter call inside a single transaction. If one row fails,
   * the transaction does not commit and none of the rows are kept. An empty list writes nothing.
   */
  public override suspend fun insertAll(detectors: List<BorderDetectorEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfBorderDetectorEntity.insert(_connection, detectors)
  }

  /**
   * Deletes the row whose `_id` equals detector.id. The count of deleted rows from the adapter is
   * not passed back, so a caller cannot tell whether a row existed.
   */
  public override suspend fun delete(detector: BorderDetectorEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __deleteAdapterOfBorderDetectorEntity.handle(_connection, detector)
  }

  /**
   * Emits the full table ordered by `_id` ascending. Because createFlow watches
   * `b_detector_table`, any insert, replace or delete on it, including through this class, leads
   * to a fresh list being emitted.
   */
  public override fun getAllDetectorsFlow(): Flow<List<BorderDetectorEntity>> {
    val _sql: String = "SELECT * FROM b_detector_table ORDER BY _id"
    // The second argument (false) means the query is not wrapped in a transaction. The table array
    // is what the invalidation tracker watches to decide when to run the block again.
    return createFlow(__db, false, arrayOf("b_detector_table")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Indices are resolved by column name, not by SELECT * position, so the mapping does not
        // depend on column order in the schema. A missing column makes getColumnIndexOrThrow
        // throw, and the finally block still closes the statement.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "_id")
        val _columnIndexOfIsEnabled: Int = getColumnIndexOrThrow(_stmt, "is_enabled")
        val _columnIndexOfIsPortrait: Int = getColumnIndexOrThrow(_stmt, "is_portrait")
        val _columnIndexOfBorder: Int = getColumnIndexOrThrow(_stmt, "border")
        val _columnIndexOfWidth: Int = getColumnIndexOrThrow(_stmt, "width")
        val _columnIndexOfLength: Int = getColumnIndexOrThrow(_stmt, "length")
        val _columnIndexOfPosition: Int = getColumnIndexOrThrow(_stmt, "position")
        val _columnIndexOfAction: Int = getColumnIndexOrThrow(_stmt, "action")
        val _columnIndexOfAppearance: Int = getColumnIndexOrThrow(_stmt, "appearance")
        val _columnIndexOfHaptic: Int = getColumnIndexOrThrow(_stmt, "haptic")
        val _columnIndexOfBarColor: Int = getColumnIndexOrThrow(_stmt, "bar_color")
        // Starts empty, so an empty table emits an empty list rather than null.
        val _result: MutableList<BorderDetectorEntity> = mutableListOf()
        // step() moves to the next row and returns false after the last one. Each pass builds
        // exactly one entity.
        while (_stmt.step()) {
          val _item: BorderDetectorEntity
          val _tmpId: Long?
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpId = null
          } else {
            _tmpId = _stmt.getLong(_columnIndexOfId)
          }
          val _tmpIsEnabled: Boolean?
          val _tmp: Int?
          if (_stmt.isNull(_columnIndexOfIsEnabled)) {
            _tmp = null
          } else {
            _tmp = _stmt.getLong(_columnIndexOfIsEnabled).toInt()
          }
          // Any nonzero stored value decodes to true. A stored 2 reads back as true even though
          // this class only ever writes 0 or 1.
          _tmpIsEnabled = _tmp?.let { it != 0 }
          val _tmpIsPortrait: Boolean?
          val _tmp_1: Int?
          if (_stmt.isNull(_columnIndexOfIsPortrait)) {
            _tmp_1 = null
          } else {
            _tmp_1 = _stmt.getLong(_columnIndexOfIsPortrait).toInt()
          }
          _tmpIsPortrait = _tmp_1?.let { it != 0 }
          val _tmpBorder: Int?
          if (_stmt.isNull(_columnIndexOfBorder)) {
            _tmpBorder = null
          } else {
            // Values are read as Long and narrowed with toInt(). A stored value outside the Int
            // range keeps only its low 32 bits.
            _tmpBorder = _stmt.getLong(_columnIndexOfBorder).toInt()
          }
          val _tmpWidth: Int?
          if (_stmt.isNull(_columnIndexOfWidth)) {
            _tmpWidth = null
          } else {
            _tmpWidth = _stmt.getLong(_columnIndexOfWidth).toInt()
          }
          val _tmpLength: Int?
          if (_stmt.isNull(_columnIndexOfLength)) {
            _tmpLength = null
          } else {
            _tmpLength = _stmt.getLong(_columnIndexOfLength).toInt()
          }
          val _tmpPosition: Int?
          if (_stmt.isNull(_columnIndexOfPosition)) {
            _tmpPosition = null
          } else {
            _tmpPosition = _stmt.getLong(_columnIndexOfPosition).toInt()
          }
          val _tmpAction: String?
          if (_stmt.isNull(_columnIndexOfAction)) {
            _tmpAction = null
          } else {
            _tmpAction = _stmt.getText(_columnIndexOfAction)
          }
          val _tmpAppearance: Int?
          if (_stmt.isNull(_columnIndexOfAppearance)) {
            _tmpAppearance = null
          } else {
            _tmpAppearance = _stmt.getLong(_columnIndexOfAppearance).toInt()
          }
          val _tmpHaptic: Boolean?
          val _tmp_2: Int?
          if (_stmt.isNull(_columnIndexOfHaptic)) {
            _tmp_2 = null
          } else {
            _tmp_2 = _stmt.getLong(_columnIndexOfHaptic).toInt()
          }
          _tmpHaptic = _tmp_2?.let { it != 0 }
          val _tmpBarColor: Int?
          if (_stmt.isNull(_columnIndexOfBarColor)) {
            _tmpBarColor = null
          } else {
            _tmpBarColor = _stmt.getLong(_columnIndexOfBarColor).toInt()
          }
          // Constructor arguments are positional, and their order must match
          // BorderDetectorEntity's declaration: id, isEnabled, isPortrait, border, width, length,
          // position, action, appearance, haptic, barColor.
          _item = BorderDetectorEntity(_tmpId,_tmpIsEnabled,_tmpIsPortrait,_tmpBorder,_tmpWidth,_tmpLength,_tmpPosition,_tmpAction,_tmpAppearance,_tmpHaptic,_tmpBarColor)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing here releases the prepared statement on both the normal path and any exception
        // thrown during index lookup or row decoding.
        _stmt.close()
      }
    }
  }

  /**
   * One-shot counterpart of getAllDetectorsFlow, with the same SQL and row mapping. It returns a
   * single snapshot instead of a stream.
   */
  public override suspend fun getAllDetectors(): List<BorderDetectorEntity> {
    val _sql: String = "SELECT * FROM b_detector_table ORDER BY _id"
    // Read-only (true) and not in a transaction (false), so Room can serve it from a reader
    // connection.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "_id")
        val _columnIndexOfIsEnabled: Int = getColumnIndexOrThrow(_stmt, "is_enabled")
        val _columnIndexOfIsPortrait: Int = getColumnIndexOrThrow(_stmt, "is_portrait")
        val _columnIndexOfBorder: Int = getColumnIndexOrThrow(_stmt, "border")
        val _columnIndexOfWidth: Int = getColumnIndexOrThrow(_stmt, "width")
        val _columnIndexOfLength: Int = getColumnIndexOrThrow(_stmt, "length")
        val _columnIndexOfPosition: Int = getColumnIndexOrThrow(_stmt, "position")
        val _columnIndexOfAction: Int = getColumnIndexOrThrow(_stmt, "action")
        val _columnIndexOfAppearance: Int = getColumnIndexOrThrow(_stmt, "appearance")
        val _columnIndexOfHaptic: Int = getColumnIndexOrThrow(_stmt, "haptic")
        val _columnIndexOfBarColor: Int = getColumnIndexOrThrow(_stmt, "bar_color")
        // The row loop matches the Flow version field for field. A change to the entity's columns
        // must be made in every reader in this class.
        val _result: MutableList<BorderDetectorEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: BorderDetectorEntity
          val _tmpId: Long?
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpId = null
          } else {
            _tmpId = _stmt.getLong(_columnIndexOfId)
          }
          val _tmpIsEnabled: Boolean?
          val _tmp: Int?
          if (_stmt.isNull(_columnIndexOfIsEnabled)) {
            _tmp = null
          } else {
            _tmp = _stmt.getLong(_columnIndexOfIsEnabled).toInt()
          }
          // Same decoding as the other readers: NULL stays null, 0 is false, any other integer is
          // true.
          _tmpIsEnabled = _tmp?.let { it != 0 }
          val _tmpIsPortrait: Boolean?
          val _tmp_1: Int?
          if (_stmt.isNull(_columnIndexOfIsPortrait)) {
            _tmp_1 = null
          } else {
            _tmp_1 = _stmt.getLong(_columnIndexOfIsPortrait).toInt()
          }
          _tmpIsPortrait = _tmp_1?.let { it != 0 }
          val _tmpBorder: Int?
          if (_stmt.isNull(_columnIndexOfBorder)) {
            _tmpBorder = null
          } else {
            _tmpBorder = _stmt.getLong(_columnIndexOfBorder).toInt()
          }
          val _tmpWidth: Int?
          if (_stmt.isNull(_columnIndexOfWidth)) {
            _tmpWidth = null
          } else {
            _tmpWidth = _stmt.getLong(_columnIndexOfWidth).toInt()
          }
          val _tmpLength: Int?
          if (_stmt.isNull(_columnIndexOfLength)) {
            _tmpLength = null
          } else {
            _tmpLength = _stmt.getLong(_columnIndexOfLength).toInt()
          }
          val _tmpPosition: Int?
          if (_stmt.isNull(_columnIndexOfPosition)) {
            _tmpPosition = null
          } else {
            _tmpPosition = _stmt.getLong(_columnIndexOfPosition).toInt()
          }
          val _tmpAction: String?
          if (_stmt.isNull(_columnIndexOfAction)) {
            _tmpAction = null
          } else {
            _tmpAction = _stmt.getText(_columnIndexOfAction)
          }
          val _tmpAppearance: Int?
          if (_stmt.isNull(_columnIndexOfAppearance)) {
            _tmpAppearance = null
          } else {
            _tmpAppearance = _stmt.getLong(_columnIndexOfAppearance).toInt()
          }
          val _tmpHaptic: Boolean?
          val _tmp_2: Int?
          if (_stmt.isNull(_columnIndexOfHaptic)) {
            _tmp_2 = null
          } else {
            _tmp_2 = _stmt.getLong(_columnIndexOfHaptic).toInt()
          }
          _tmpHaptic = _tmp_2?.let { it != 0 }
          val _tmpBarColor: Int?
          if (_stmt.isNull(_columnIndexOfBarColor)) {
            _tmpBarColor = null
          } else {
            _tmpBarColor = _stmt.getLong(_columnIndexOfBarColor).toInt()
          }
          // An id read back here can be passed to getDetectorById or deleteById to address the
          // same row.
          _item = BorderDetectorEntity(_tmpId,_tmpIsEnabled,_tmpIsPortrait,_tmpBorder,_tmpWidth,_tmpLength,_tmpPosition,_tmpAction,_tmpAppearance,_tmpHaptic,_tmpBarColor)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits only rows whose `is_enabled` is exactly 1. Rows holding 0, NULL or any other integer are
   * left out. There is no ORDER BY, so the list comes back in whatever order SQLite returns rows.
   */
  public override fun getEnabledDetectorsFlow(): Flow<List<BorderDetectorEntity>> {
    val _sql: String = "SELECT * FROM b_detector_table WHERE is_enabled = 1"
    // Watches the same table as the other Flows, so toggling a detector's isEnabled through
    // insertOrUpdate triggers a new emission here.
    return createFlow(__db, false, arrayOf("b_detector_table")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "_id")
        val _columnIndexOfIsEnabled: Int = getColumnIndexOrThrow(_stmt, "is_enabled")
        val _columnIndexOfIsPortrait: Int = getColumnIndexOrThrow(_stmt, "is_portrait")
        val _columnIndexOfBorder: Int = getColumnIndexOrThrow(_stmt, "border")
        val _columnIndexOfWidth: Int = getColumnIndexOrThrow(_stmt, "width")
        val _columnIndexOfLength: Int = getColumnIndexOrThrow(_stmt, "length")
        val _columnIndexOfPosition: Int = getColumnIndexOrThrow(_stmt, "position")
        val _columnIndexOfAction: Int = getColumnIndexOrThrow(_stmt, "action")
        val _columnIndexOfAppearance: Int = getColumnIndexOrThrow(_stmt, "appearance")
        val _columnIndexOfHaptic: Int = getColumnIndexOrThrow(_stmt, "haptic")
        val _columnIndexOfBarColor: Int = getColumnIndexOrThrow(_stmt, "bar_color")
        // A table with no enabled rows emits an empty list.
        val _result: MutableList<BorderDetectorEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: BorderDetectorEntity
          val _tmpId: Long?
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpId = null
          } else {
            _tmpId = _stmt.getLong(_columnIndexOfId)
          }
          val _tmpIsEnabled: Boolean?
          val _tmp: Int?
          if (_stmt.isNull(_columnIndexOfIsEnabled)) {
            _tmp = null
          } else {
            _tmp = _stmt.getLong(_columnIndexOfIsEnabled).toInt()
          }
          // isEnabled on every returned entity is always true, because the WHERE clause only
          // admits rows with the value 1.
          _tmpIsEnabled = _tmp?.let { it != 0 }
          val _tmpIsPortrait: Boolean?
          val _tmp_1: Int?
          if (_stmt.isNull(_columnIndexOfIsPortrait)) {
            _tmp_1 = null
          } else {
            _tmp_1 = _stmt.getLong(_columnIndexOfIsPortrait).toInt()
          }
          _tmpIsPortrait = _tmp_1?.let { it != 0 }
          val _tmpBorder: Int?
          if (_stmt.isNull(_columnIndexOfBorder)) {
            _tmpBorder = null
          } else {
            _tmpBorder = _stmt.getLong(_columnIndexOfBorder).toInt()
          }
          val _tmpWidth: Int?
          if (_stmt.isNull(_columnIndexOfWidth)) {
            _tmpWidth = null
          } else {
            _tmpWidth = _stmt.getLong(_columnIndexOfWidth).toInt()
          }
          val _tmpLength: Int?
          if (_stmt.isNull(_columnIndexOfLength)) {
            _tmpLength = null
          } else {
            _tmpLength = _stmt.getLong(_columnIndexOfLength).toInt()
          }
          val _tmpPosition: Int?
          if (_stmt.isNull(_columnIndexOfPosition)) {
            _tmpPosition = null
          } else {
            _tmpPosition = _stmt.getLong(_columnIndexOfPosition).toInt()
          }
          val _tmpAction: String?
          if (_stmt.isNull(_columnIndexOfAction)) {
            _tmpAction = null
          } else {
            _tmpAction = _stmt.getText(_columnIndexOfAction)
          }
          val _tmpAppearance: Int?
          if (_stmt.isNull(_columnIndexOfAppearance)) {
            _tmpAppearance = null
          } else {
            _tmpAppearance = _stmt.getLong(_columnIndexOfAppearance).toInt()
          }
          val _tmpHaptic: Boolean?
          val _tmp_2: Int?
          if (_stmt.isNull(_columnIndexOfHaptic)) {
            _tmp_2 = null
          } else {
            _tmp_2 = _stmt.getLong(_columnIndexOfHaptic).toInt()
          }
          _tmpHaptic = _tmp_2?.let { it != 0 }
          val _tmpBarColor: Int?
          if (_stmt.isNull(_columnIndexOfBarColor)) {
            _tmpBarColor = null
          } else {
            _tmpBarColor = _stmt.getLong(_columnIndexOfBarColor).toInt()
          }
          _item = BorderDetectorEntity(_tmpId,_tmpIsEnabled,_tmpIsPortrait,_tmpBorder,_tmpWidth,_tmpLength,_tmpPosition,_tmpAction,_tmpAppearance,_tmpHaptic,_tmpBarColor)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Filters on both flags at once. For example, passing isPortrait = true returns rows with
   * `is_enabled = 1` and `is_portrait = 1`. Rows whose `is_portrait` is NULL match neither true
   * nor false.
   */
  public override fun getEnabledDetectorsForOrientationFlow(isPortrait: Boolean): Flow<List<BorderDetectorEntity>> {
    val _sql: String = "SELECT * FROM b_detector_table WHERE is_enabled = 1 AND is_portrait = ?"
    return createFlow(__db, false, arrayOf("b_detector_table")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The Boolean argument is encoded the same way the insert adapter stores it (1 or 0), so a
        // value written by insertOrUpdate can match this filter.
        val _tmp: Int = if (isPortrait) 1 else 0
        // The parameter is bound before the column lookups and before the first step(), so it is
        // in place when the query runs.
        _stmt.bindLong(_argIndex, _tmp.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "_id")
        val _columnIndexOfIsEnabled: Int = getColumnIndexOrThrow(_stmt, "is_enabled")
        val _columnIndexOfIsPortrait: Int = getColumnIndexOrThrow(_stmt, "is_portrait")
        val _columnIndexOfBorder: Int = getColumnIndexOrThrow(_stmt, "border")
        val _columnIndexOfWidth: Int = getColumnIndexOrThrow(_stmt, "width")
        val _columnIndexOfLength: Int = getColumnIndexOrThrow(_stmt, "length")
        val _columnIndexOfPosition: Int = getColumnIndexOrThrow(_stmt, "position")
        val _columnIndexOfAction: Int = getColumnIndexOrThrow(_stmt, "action")
        val _columnIndexOfAppearance: Int = getColumnIndexOrThrow(_stmt, "appearance")
        val _columnIndexOfHaptic: Int = getColumnIndexOrThrow(_stmt, "haptic")
        val _columnIndexOfBarColor: Int = getColumnIndexOrThrow(_stmt, "bar_color")
        // Temporaries here are numbered from _tmp_1 because _tmp already holds the bound argument.
        // The decoding itself matches the other readers.
        val _result: MutableList<BorderDetectorEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: BorderDetectorEntity
          val _tmpId: Long?
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpId = null
          } else {
            _tmpId = _stmt.getLong(_columnIndexOfId)
          }
          val _tmpIsEnabled: Boolean?
          val _tmp_1: Int?
          if (_stmt.isNull(_columnIndexOfIsEnabled)) {
            _tmp_1 = null
          } else {
            _tmp_1 = _stmt.getLong(_columnIndexOfIsEnabled).toInt()
          }
          _tmpIsEnabled = _tmp_1?.let { it != 0 }
          val _tmpIsPortrait: Boolean?
          val _tmp_2: Int?
          if (_stmt.isNull(_columnIndexOfIsPortrait)) {
            _tmp_2 = null
          } else {
            _tmp_2 = _stmt.getLong(_columnIndexOfIsPortrait).toInt()
          }
          // Every returned row has isPortrait equal to the argument, because rows must match the
          // bound value to pass the WHERE clause.
          _tmpIsPortrait = _tmp_2?.let { it != 0 }
          val _tmpBorder: Int?
          if (_stmt.isNull(_columnIndexOfBorder)) {
            _tmpBorder = null
          } else {
            _tmpBorder = _stmt.getLong(_columnIndexOfBorder).toInt()
          }
          val _tmpWidth: Int?
          if (_stmt.isNull(_columnIndexOfWidth)) {
            _tmpWidth = null
          } else {
            _tmpWidth = _stmt.getLong(_columnIndexOfWidth).toInt()
          }
          val _tmpLength: Int?
          if (_stmt.isNull(_columnIndexOfLength)) {
            _tmpLength = null
          } else {
            _tmpLength = _stmt.getLong(_columnIndexOfLength).toInt()
          }
          val _tmpPosition: Int?
          if (_stmt.isNull(_columnIndexOfPosition)) {
            _tmpPosition = null
          } else {
            _tmpPosition = _stmt.getLong(_columnIndexOfPosition).toInt()
          }
          val _tmpAction: String?
          if (_stmt.isNull(_columnIndexOfAction)) {
            _tmpAction = null
          } else {
            _tmpAction = _stmt.getText(_columnIndexOfAction)
          }
          val _tmpAppearance: Int?
          if (_stmt.isNull(_columnIndexOfAppearance)) {
            _tmpAppearance = null
          } else {
            _tmpAppearance = _stmt.getLong(_columnIndexOfAppearance).toInt()
          }
          val _tmpHaptic: Boolean?
          val _tmp_3: Int?
          if (_stmt.isNull(_columnIndexOfHaptic)) {
            _tmp_3 = null
          } else {
            _tmp_3 = _stmt.getLong(_columnIndexOfHaptic).toInt()
          }
          _tmpHaptic = _tmp_3?.let { it != 0 }
          val _tmpBarColor: Int?
          if (_stmt.isNull(_columnIndexOfBarColor)) {
            _tmpBarColor = null
          } else {
            _tmpBarColor = _stmt.getLong(_columnIndexOfBarColor).toInt()
          }
          _item = BorderDetectorEntity(_tmpId,_tmpIsEnabled,_tmpIsPortrait,_tmpBorder,_tmpWidth,_tmpLength,_tmpPosition,_tmpAction,_tmpAppearance,_tmpHaptic,_tmpBarColor)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * One-shot form of getEnabledDetectorsForOrientationFlow, with the same query and binding, run
   * read-only outside a transaction.
   */
  public override suspend fun getEnabledDetectorsForOrientation(isPortrait: Boolean): List<BorderDetectorEntity> {
    val _sql: String = "SELECT * FROM b_detector_table WHERE is_enabled = 1 AND is_portrait = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Same 1/0 encoding as the Flow version. Changing it in only one of the two methods would
        // make them return different rows for the same argument.
        val _tmp: Int = if (isPortrait) 1 else 0
        _stmt.bindLong(_argIndex, _tmp.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "_id")
        val _columnIndexOfIsEnabled: Int = getColumnIndexOrThrow(_stmt, "is_enabled")
        val _columnIndexOfIsPortrait: Int = getColumnIndexOrThrow(_stmt, "is_portrait")
        val _columnIndexOfBorder: Int = getColumnIndexOrThrow(_stmt, "border")
        val _columnIndexOfWidth: Int = getColumnIndexOrThrow(_stmt, "width")
        val _columnIndexOfLength: Int = getColumnIndexOrThrow(_stmt, "length")
        val _columnIndexOfPosition: Int = getColumnIndexOrThrow(_stmt, "position")
        val _columnIndexOfAction: Int = getColumnIndexOrThrow(_stmt, "action")
        val _columnIndexOfAppearance: Int = getColumnIndexOrThrow(_stmt, "appearance")
        val _columnIndexOfHaptic: Int = getColumnIndexOrThrow(_stmt, "haptic")
        val _columnIndexOfBarColor: Int = getColumnIndexOrThrow(_stmt, "bar_color")
        // Returns an empty list when no enabled row matches the requested orientation.
        val _result: MutableList<BorderDetectorEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: BorderDetectorEntity
          val _tmpId: Long?
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpId = null
          } else {
            _tmpId = _stmt.getLong(_columnIndexOfId)
          }
          val _tmpIsEnabled: Boolean?
          val _tmp_1: Int?
          if (_stmt.isNull(_columnIndexOfIsEnabled)) {
            _tmp_1 = null
          } else {
            _tmp_1 = _stmt.getLong(_columnIndexOfIsEnabled).toInt()
          }
          // Since both flags are fixed by the WHERE clause, isEnabled is always true and
          // isPortrait always equals the argument for every entity here.
          _tmpIsEnabled = _tmp_1?.let { it != 0 }
          val _tmpIsPortrait: Boolean?
          val _tmp_2: Int?
          if (_stmt.isNull(_columnIndexOfIsPortrait)) {
            _tmp_2 = null
          } else {
            _tmp_2 = _stmt.getLong(_columnIndexOfIsPortrait).toInt()
          }
          _tmpIsPortrait = _tmp_2?.let { it != 0 }
          val _tmpBorder: Int?
          if (_stmt.isNull(_columnIndexOfBorder)) {
            _tmpBorder = null
          } else {
            _tmpBorder = _stmt.getLong(_columnIndexOfBorder).toInt()
          }
          val _tmpWidth: Int?
          if (_stmt.isNull(_columnIndexOfWidth)) {
            _tmpWidth = null
          } else {
            _tmpWidth = _stmt.getLong(_columnIndexOfWidth).toInt()
          }
          val _tmpLength: Int?
          if (_stmt.isNull(_columnIndexOfLength)) {
            _tmpLength = null
          } else {
            _tmpLength = _stmt.getLong(_columnIndexOfLength).toInt()
          }
          val _tmpPosition: Int?
          if (_stmt.isNull(_columnIndexOfPosition)) {
            _tmpPosition = null
          } else {
            _tmpPosition = _stmt.getLong(_columnIndexOfPosition).toInt()
          }
          val _tmpAction: String?
          if (_stmt.isNull(_columnIndexOfAction)) {
            _tmpAction = null
          } else {
            _tmpAction = _stmt.getText(_columnIndexOfAction)
          }
          val _tmpAppearance: Int?
          if (_stmt.isNull(_columnIndexOfAppearance)) {
            _tmpAppearance = null
          } else {
            _tmpAppearance = _stmt.getLong(_columnIndexOfAppearance).toInt()
          }
          val _tmpHaptic: Boolean?
          val _tmp_3: Int?
          if (_stmt.isNull(_columnIndexOfHaptic)) {
            _tmp_3 = null
          } else {
            _tmp_3 = _stmt.getLong(_columnIndexOfHaptic).toInt()
          }
          _tmpHaptic = _tmp_3?.let { it != 0 }
          val _tmpBarColor: Int?
          if (_stmt.isNull(_columnIndexOfBarColor)) {
            _tmpBarColor = null
          } else {
            _tmpBarColor = _stmt.getLong(_columnIndexOfBarColor).toInt()
          }
          _item = BorderDetectorEntity(_tmpId,_tmpIsEnabled,_tmpIsPortrait,_tmpBorder,_tmpWidth,_tmpLength,_tmpPosition,_tmpAction,_tmpAppearance,_tmpHaptic,_tmpBarColor)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Looks up a single row by primary key value. It returns null when no row has that `_id`, for
   * example after deleteById or delete has removed it.
   */
  public override suspend fun getDetectorById(id: Long): BorderDetectorEntity? {
    val _sql: String = "SELECT * FROM b_detector_table WHERE _id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The id is bound as-is. Because `_id = ?` is compared against a non-null Long, rows
        // stored with a NULL `_id` can never be returned by this method.
        _stmt.bindLong(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "_id")
        val _columnIndexOfIsEnabled: Int = getColumnIndexOrThrow(_stmt, "is_enabled")
        val _columnIndexOfIsPortrait: Int = getColumnIndexOrThrow(_stmt, "is_portrait")
        val _columnIndexOfBorder: Int = getColumnIndexOrThrow(_stmt, "border")
        val _columnIndexOfWidth: Int = getColumnIndexOrThrow(_stmt, "width")
        val _columnIndexOfLength: Int = getColumnIndexOrThrow(_stmt, "length")
        val _columnIndexOfPosition: Int = getColumnIndexOrThrow(_stmt, "position")
        val _columnIndexOfAction: Int = getColumnIndexOrThrow(_stmt, "action")
        val _columnIndexOfAppearance: Int = getColumnIndexOrThrow(_stmt, "appearance")
        val _columnIndexOfHaptic: Int = getColumnIndexOrThrow(_stmt, "haptic")
        val _columnIndexOfBarColor: Int = getColumnIndexOrThrow(_stmt, "bar_color")
        // Only one step() is taken, so at most the first matching row is decoded and any further
        // rows are ignored.
        val _result: BorderDetectorEntity?
        if (_stmt.step()) {
          val _tmpId: Long?
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpId = null
          } else {
            _tmpId = _stmt.getLong(_columnIndexOfId)
          }
          val _tmpIsEnabled: Boolean?
          val _tmp: Int?
          if (_stmt.isNull(_columnIndexOfIsEnabled)) {
            _tmp = null
          } else {
            _tmp = _stmt.getLong(_columnIndexOfIsEnabled).toInt()
          }
          _tmpIsEnabled = _tmp?.let { it != 0 }
          val _tmpIsPortrait: Boolean?
          val _tmp_1: Int?
          if (_stmt.isNull(_columnIndexOfIsPortrait)) {
            _tmp_1 = null
          } else {
            _tmp_1 = _stmt.getLong(_columnIndexOfIsPortrait).toInt()
          }
          _tmpIsPortrait = _tmp_1?.let { it != 0 }
          val _tmpBorder: Int?
          if (_stmt.isNull(_columnIndexOfBorder)) {
            _tmpBorder = null
          } else {
            _tmpBorder = _stmt.getLong(_columnIndexOfBorder).toInt()
          }
          val _tmpWidth: Int?
          if (_stmt.isNull(_columnIndexOfWidth)) {
            _tmpWidth = null
          } else {
            _tmpWidth = _stmt.getLong(_columnIndexOfWidth).toInt()
          }
          val _tmpLength: Int?
          if (_stmt.isNull(_columnIndexOfLength)) {
            _tmpLength = null
          } else {
            _tmpLength = _stmt.getLong(_columnIndexOfLength).toInt()
          }
          val _tmpPosition: Int?
          if (_stmt.isNull(_columnIndexOfPosition)) {
            _tmpPosition = null
          } else {
            _tmpPosition = _stmt.getLong(_columnIndexOfPosition).toInt()
          }
          val _tmpAction: String?
          if (_stmt.isNull(_columnIndexOfAction)) {
            _tmpAction = null
          } else {
            _tmpAction = _stmt.getText(_columnIndexOfAction)
          }
          val _tmpAppearance: Int?
          if (_stmt.isNull(_columnIndexOfAppearance)) {
            _tmpAppearance = null
          } else {
            _tmpAppearance = _stmt.getLong(_columnIndexOfAppearance).toInt()
          }
          val _tmpHaptic: Boolean?
          val _tmp_2: Int?
          if (_stmt.isNull(_columnIndexOfHaptic)) {
            _tmp_2 = null
          } else {
            _tmp_2 = _stmt.getLong(_columnIndexOfHaptic).toInt()
          }
          _tmpHaptic = _tmp_2?.let { it != 0 }
          val _tmpBarColor: Int?
          if (_stmt.isNull(_columnIndexOfBarColor)) {
            _tmpBarColor = null
          } else {
            _tmpBarColor = _stmt.getLong(_columnIndexOfBarColor).toInt()
          }
          // Built with the same positional field order as the list readers.
          _result = BorderDetectorEntity(_tmpId,_tmpIsEnabled,_tmpIsPortrait,_tmpBorder,_tmpWidth,_tmpLength,_tmpPosition,_tmpAction,_tmpAppearance,_tmpHaptic,_tmpBarColor)
        } else {
          // No row means no match, so the caller gets null rather than an exception.
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts every row, whatever its enabled or orientation flags.
   */
  public override suspend fun getCount(): Int {
    val _sql: String = "SELECT COUNT(*) FROM b_detector_table"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        // COUNT(*) always yields exactly one row, so step() returns true in practice. The else
        // branch only returns 0 if no row is produced at all.
        if (_stmt.step()) {
          val _tmp: Int
          // The count is read from column 0 by position, since the result has a single unnamed
          // column, and is narrowed from Long to Int.
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes by raw id inside a write transaction, with no entity needed. An id that matches no row
   * runs without error and changes nothing.
   */
  public override suspend fun deleteById(id: Long): Unit {
    val _sql: String = "DELETE FROM b_detector_table WHERE _id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        // A single step() runs the DELETE. Its return value is ignored because a DELETE produces
        // no result rows.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Returns an empty list because every column maps directly to a Long, Int, Boolean or String,
     * so no type converters are needed.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
