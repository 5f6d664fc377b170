/*
 * Maps rows of the SQLite table `apps` to GridCellEntity values (id, table, row, column, type,
 * name, intent, action, icon bytes) and back, implementing GridCellDao over a RoomDatabase. Writes
 * go through one insert adapter built in init, or through DELETE statements bound by hand, and
 * each write runs inside a read-write transaction via performSuspending. Reads follow one pattern:
 * prepare the statement, bind arguments, look up column indexes by name, step through the rows,
 * and close the statement in finally. Two methods return Flows that run their query again whenever
 * the `apps` table changes. Cells are addressed either by `_id` or by the (table, row, column)
 * triple.
 */
package net.sybetec.quickdraw.data.db.dao

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow
import net.sybetec.quickdraw.data.db.entities.GridCellEntity

@Suppress("UNCHECKED_CAST", "LocalVariableName")
public class GridCellDao_Impl(
  private val __db: RoomDatabase,
) : GridCellDao {
  /**
   * Built once in init and reused by insertOrUpdate and insertAll, so both methods write the same
   * nine columns in the same order.
   */
  private val __insertAdapterOfGridCellEntity: EntityInsertAdapter<GridCellEntity>
  init {
    this.__insertAdapterOfGridCellEntity = object : EntityInsertAdapter<GridCellEntity>() {
      // INSERT OR REPLACE removes any row that collides on a unique or primary key and writes the
      // new row in its place, so one statement serves as both insert and update. Placeholders 1 to
      // 9 match the column list from left to right.
      override fun createQuery(): String = "INSERT OR REPLACE INTO `apps` (`_id`,`app_table`,`app_row`,`app_column`,`app_type`,`app_name`,`app_intent`,`app_action`,`app_icon`) VALUES (?,?,?,?,?,?,?,?,?)"

      // Binds each entity field to its 1-based placeholder. Nullable fields are bound as SQL NULL,
      // so every placeholder is filled on every insert.
      override fun bind(statement: SQLiteStatement, entity: GridCellEntity) {
        val _tmpId: Long? = entity.id
        if (_tmpId == null) {
          statement.bindNull(1)
        } else {
          statement.bindLong(1, _tmpId)
        }
        // Int fields are widened to Long because integer binding takes a 64-bit value; for
        // example, tableId 3 is bound as 3L.
        statement.bindLong(2, entity.tableId.toLong())
        statement.bindLong(3, entity.row.toLong())
        statement.bindLong(4, entity.column.toLong())
        statement.bindLong(5, entity.type.toLong())
        val _tmpName: String? = entity.name
        if (_tmpName == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpName)
        }
        val _tmpIntentUri: String? = entity.intentUri
        if (_tmpIntentUri == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpIntentUri)
        }
        val _tmpAction: String? = entity.action
        if (_tmpAction == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpAction)
        }
        val _tmpIconBytes: ByteArray? = entity.iconBytes
        if (_tmpIconBytes == null) {
          statement.bindNull(9)
        } else {
          // The icon is stored as a BLOB exactly as given, with no encoding step.
          statement.bindBlob(9, _tmpIconBytes)
        }
      }
    }
  }

  /**
   * Runs with readOnly false and inTransaction true. It returns the row id of the row just
   * written, as reported by insertAndReturnId.
   */
  public override suspend fun insertOrUpdate(cell: GridCellEntity): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfGridCellEntity.insertAndReturnId(_connection, cell) 
    _result
  }

  /**
   * The whole list is written in one transaction, so if any insert throws, none of the list is
   * kept. An empty list writes nothing.
   */
  public override suspend fun insertAll(cells: List<GridCellEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfGridCellEntity.insert(_connection, cells) 
  }

  /**
   * The returned Flow runs the query when it is collected. Each time a change to `apps` is
   * reported it runs the query again and emits the full sorted list.
   */
  public override fun getCellsForTableFlow(tableId: Int): Flow<List<GridCellEntity>> {
    // Ordering by row and then column gives row-major order: cells at (0,1), (1,0) and (0,0) come
    // back as (0,0), (0,1), (1,0).
    val _sql: String = "SELECT * FROM apps WHERE app_table = ? ORDER BY app_row, app_column"
    return createFlow(__db, false, arrayOf("apps")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, tableId.toLong())
        // Column positions are looked up by name once, before stepping through rows. A missing
        // column throws here instead of reading the wrong data.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "_id")
        val _columnIndexOfTableId: Int = getColumnIndexOrThrow(_stmt, "app_table")
        val _columnIndexOfRow: Int = getColumnIndexOrThrow(_stmt, "app_row")
        val _columnIndexOfColumn: Int = getColumnIndexOrThrow(_stmt, "app_column")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "app_type")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "app_name")
        val _columnIndexOfIntentUri: Int = getColumnIndexOrThrow(_stmt, "app_intent")
        val _columnIndexOfAction: Int = getColumnIndexOrThrow(_stmt, "app_action")
        val _columnIndexOfIconBytes: Int = getColumnIndexOrThrow(_stmt, "app_icon")
        val _result: MutableList<GridCellEntity> = mutableListOf()
        // step returns false after the last row, so a table with no matching cells yields an empty
        // list, never null.
        while (_stmt.step()) {
          val _item: GridCellEntity
          val _tmpId: Long?
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpId = null
          } else {
            _tmpId = _stmt.getLong(_columnIndexOfId)
          }
          val _tmpTableId: Int
          // Integer columns are read as Long and narrowed with toInt, which keeps only the low 32
          // bits: a stored 4294967297 would read as 1.
          _tmpTableId = _stmt.getLong(_columnIndexOfTableId).toInt()
          val _tmpRow: Int
          _tmpRow = _stmt.getLong(_columnIndexOfRow).toInt()
          val _tmpColumn: Int
          _tmpColumn = _stmt.getLong(_columnIndexOfColumn).toInt()
          val _tmpType: Int
          _tmpType = _stmt.getLong(_columnIndexOfType).toInt()
          val _tmpName: String?
          if (_stmt.isNull(_columnIndexOfName)) {
            _tmpName = null
          } else {
            _tmpName = _stmt.getText(_columnIndexOfName)
          }
          val _tmpIntentUri: String?
          if (_stmt.isNull(_columnIndexOfIntentUri)) {
            _tmpIntentUri = null
          } else {
            _tmpIntentUri = _stmt.getText(_columnIndexOfIntentUri)
          }
          val _tmpAction: String?
          if (_stmt.isNull(_columnIndexOfAction)) {
            _tmpAction = null
          } else {
            _tmpAction = _stmt.getText(_columnIndexOfAction)
          }
          val _tmpIconBytes: ByteArray?
          if (_stmt.isNull(_columnIndexOfIconBytes)) {
            _tmpIconBytes = null
          } else {
            _tmpIconBytes = _stmt.getBlob(_columnIndexOfIconBytes)
          }
          // Arguments are passed by position, so this call must follow the order of
          // GridCellEntity's constructor parameters.
          _item = GridCellEntity(_tmpId,_tmpTableId,_tmpRow,_tmpColumn,_tmpType,_tmpName,_tmpIntentUri,_tmpAction,_tmpIconBytes)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing the statement in finally releases it even when a read or getColumnIndexOrThrow
        // throws.
        _stmt.close()
      }
    }
  }

  /**
   * A one-shot read with the same SQL and row mapping as getCellsForTableFlow. It runs read-only,
   * outside a transaction.
   */
  public override suspend fun getCellsForTable(tableId: Int): List<GridCellEntity> {
    val _sql: String = "SELECT * FROM apps WHERE app_table = ? ORDER BY app_row, app_column"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, tableId.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "_id")
        val _columnIndexOfTableId: Int = getColumnIndexOrThrow(_stmt, "app_table")
        val _columnIndexOfRow: Int = getColumnIndexOrThrow(_stmt, "app_row")
        val _columnIndexOfColumn: Int = getColumnIndexOrThrow(_stmt, "app_column")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "app_type")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "app_name")
        val _columnIndexOfIntentUri: Int = getColumnIndexOrThrow(_stmt, "app_intent")
        val _columnIndexOfAction: Int = getColumnIndexOrThrow(_stmt, "app_action")
        val _columnIndexOfIconBytes: Int = getColumnIndexOrThrow(_stmt, "app_icon")
        val _result: MutableList<GridCellEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: GridCellEntity
          val _tmpId: Long?
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpId = null
          } else {
            _tmpId = _stmt.getLong(_columnIndexOfId)
          }
          val _tmpTableId: Int
          _tmpTableId = _stmt.getLong(_columnIndexOfTableId).toInt()
          val _tmpRow: Int
          _tmpRow = _stmt.getLong(_columnIndexOfRow).toInt()
          val _tmpColumn: Int
          _tmpColumn = _stmt.getLong(_columnIndexOfColumn).toInt()
          val _tmpType: Int
          _tmpType = _stmt.getLong(_columnIndexOfType).toInt()
          val _tmpName: String?
          if (_stmt.isNull(_columnIndexOfName)) {
            _tmpName = null
          } else {
            _tmpName = _stmt.getText(_columnIndexOfName)
          }
          val _tmpIntentUri: String?
          if (_stmt.isNull(_columnIndexOfIntentUri)) {
            _tmpIntentUri = null
          } else {
            _tmpIntentUri = _stmt.getText(_columnIndexOfIntentUri)
          }
          val _tmpAction: String?
          if (_stmt.isNull(_columnIndexOfAction)) {
            _tmpAction = null
          } else {
            _tmpAction = _stmt.getText(_columnIndexOfAction)
          }
          val _tmpIconBytes: ByteArray?
          if (_stmt.isNull(_columnIndexOfIconBytes)) {
            _tmpIconBytes = null
          } else {
            _tmpIconBytes = _stmt.getBlob(_columnIndexOfIconBytes)
          }
          _item = GridCellEntity(_tmpId,_tmpTableId,_tmpRow,_tmpColumn,_tmpType,_tmpName,_tmpIntentUri,_tmpAction,_tmpIconBytes)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getAllCells(): List<GridCellEntity> {
    // There is no filter here: rows are grouped by table and then listed row-major within each
    // table, so (table 1, row 0, col 0) sorts after (table 0, row 5, col 5).
    val _sql: String = "SELECT * FROM apps ORDER BY app_table, app_row, app_column"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "_id")
        val _columnIndexOfTableId: Int = getColumnIndexOrThrow(_stmt, "app_table")
        val _columnIndexOfRow: Int = getColumnIndexOrThrow(_stmt, "app_row")
        val _columnIndexOfColumn: Int = getColumnIndexOrThrow(_stmt, "app_column")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "app_type")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "app_name")
        val _columnIndexOfIntentUri: Int = getColumnIndexOrThrow(_stmt, "app_intent")
        val _columnIndexOfAction: Int = getColumnIndexOrThrow(_stmt, "app_action")
        val _columnIndexOfIconBytes: Int = getColumnIndexOrThrow(_stmt, "app_icon")
        val _result: MutableList<GridCellEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: GridCellEntity
          val _tmpId: Long?
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpId = null
          } else {
            _tmpId = _stmt.getLong(_columnIndexOfId)
          }
          val _tmpTableId: Int
          _tmpTableId = _stmt.getLong(_columnIndexOfTableId).toInt()
          val _tmpRow: Int
          _tmpRow = _stmt.getLong(_columnIndexOfRow).toInt()
          val _tmpColumn: Int
          _tmpColumn = _stmt.getLong(_columnIndexOfColumn).toInt()
          val _tmpType: Int
          _tmpType = _stmt.getLong(_columnIndexOfType).toInt()
          val _tmpName: String?
          if (_stmt.isNull(_columnIndexOfName)) {
            _tmpName = null
          } else {
            _tmpName = _stmt.getText(_columnIndexOfName)
          }
          val _tmpIntentUri: String?
          if (_stmt.isNull(_columnIndexOfIntentUri)) {
            _tmpIntentUri = null
          } else {
            _tmpIntentUri = _stmt.getText(_columnIndexOfIntentUri)
          }
          val _tmpAction: String?
          if (_stmt.isNull(_columnIndexOfAction)) {
            _tmpAction = null
          } else {
            _tmpAction = _stmt.getText(_columnIndexOfAction)
          }
          val _tmpIconBytes: ByteArray?
          if (_stmt.isNull(_columnIndexOfIconBytes)) {
            _tmpIconBytes = null
          } else {
            _tmpIconBytes = _stmt.getBlob(_columnIndexOfIconBytes)
          }
          _item = GridCellEntity(_tmpId,_tmpTableId,_tmpRow,_tmpColumn,_tmpType,_tmpName,_tmpIntentUri,_tmpAction,_tmpIconBytes)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getCellAt(
    tableId: Int,
    row: Int,
    col: Int,
  ): GridCellEntity? {
    // LIMIT 1 stops at the first match. If two rows share the same triple, only one is returned,
    // and without ORDER BY SQLite does not define which one.
    val _sql: String = "SELECT * FROM apps WHERE app_table = ? AND app_row = ? AND app_column = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, tableId.toLong())
        _argIndex = 2
        _stmt.bindLong(_argIndex, row.toLong())
        _argIndex = 3
        _stmt.bindLong(_argIndex, col.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "_id")
        val _columnIndexOfTableId: Int = getColumnIndexOrThrow(_stmt, "app_table")
        val _columnIndexOfRow: Int = getColumnIndexOrThrow(_stmt, "app_row")
        val _columnIndexOfColumn: Int = getColumnIndexOrThrow(_stmt, "app_column")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "app_type")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "app_name")
        val _columnIndexOfIntentUri: Int = getColumnIndexOrThrow(_stmt, "app_intent")
        val _columnIndexOfAction: Int = getColumnIndexOrThrow(_stmt, "app_action")
        val _columnIndexOfIconBytes: Int = getColumnIndexOrThrow(_stmt, "app_icon")
        val _result: GridCellEntity?
        if (_stmt.step()) {
          val _tmpId: Long?
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpId = null
          } else {
            _tmpId = _stmt.getLong(_columnIndexOfId)
          }
          val _tmpTableId: Int
          _tmpTableId = _stmt.getLong(_columnIndexOfTableId).toInt()
          val _tmpRow: Int
          _tmpRow = _stmt.getLong(_columnIndexOfRow).toInt()
          val _tmpColumn: Int
          _tmpColumn = _stmt.getLong(_columnIndexOfColumn).toInt()
          val _tmpType: Int
          _tmpType = _stmt.getLong(_columnIndexOfType).toInt()
          val _tmpName: String?
          if (_stmt.isNull(_columnIndexOfName)) {
            _tmpName = null
          } else {
            _tmpName = _stmt.getText(_columnIndexOfName)
          }
          val _tmpIntentUri: String?
          if (_stmt.isNull(_columnIndexOfIntentUri)) {
            _tmpIntentUri = null
          } else {
            _tmpIntentUri = _stmt.getText(_columnIndexOfIntentUri)
          }
          val _tmpAction: String?
          if (_stmt.isNull(_columnIndexOfAction)) {
            _tmpAction = null
          } else {
            _tmpAction = _stmt.getText(_columnIndexOfAction)
          }
          val _tmpIconBytes: ByteArray?
          if (_stmt.isNull(_columnIndexOfIconBytes)) {
            _tmpIconBytes = null
          } else {
            _tmpIconBytes = _stmt.getBlob(_columnIndexOfIconBytes)
          }
          _result = GridCellEntity(_tmpId,_tmpTableId,_tmpRow,_tmpColumn,_tmpType,_tmpName,_tmpIntentUri,_tmpAction,_tmpIconBytes)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun getAllTableIdsFlow(): Flow<List<Int>> {
    // DISTINCT reduces the many cells of each table to one id, and app_table >= 0 drops negative
    // ids: stored tables -1, 2, 0, 2 yield [0, 2].
    val _sql: String = "SELECT DISTINCT app_table FROM apps WHERE app_table >= 0 ORDER BY app_table"
    return createFlow(__db, false, arrayOf("apps")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<Int> = mutableListOf()
        while (_stmt.step()) {
          val _item: Int
          // The query selects a single column, so index 0 is read directly with no name lookup.
          _item = _stmt.getLong(0).toInt()
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getCount(): Int {
    // COUNT(*) always yields exactly one row, so the else branch that returns 0 serves only as a
    // fallback.
    val _sql: String = "SELECT COUNT(*) FROM apps"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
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
   * Deletes the row with this key inside a write transaction. An id that matches no row deletes
   * nothing and raises no error.
   */
  public override suspend fun deleteById(id: Long): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM apps WHERE _id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, id)
      // A single step executes the DELETE. Its outcome is not read, so the caller cannot tell
      // whether a row was removed.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Removes every row at this (table, row, column) position, so if duplicates exist at that
   * position, all of them are deleted.
   */
  public override suspend fun deleteAt(
    tableId: Int,
    row: Int,
    col: Int,
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM apps WHERE app_table = ? AND app_row = ? AND app_column = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, tableId.toLong())
      _argIndex = 2
      _stmt.bindLong(_argIndex, row.toLong())
      _argIndex = 3
      _stmt.bindLong(_argIndex, col.toLong())
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Removes all cells of one table in one statement and leaves other tables untouched. Collectors
   * of the two Flows over `apps` then receive fresh results.
   */
  public override suspend fun deleteTable(tableId: Int): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM apps WHERE app_table = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, tableId.toLong())
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public companion object {
    /**
     * The list is empty because every field maps to a plain integer, text or blob column, so no
     * type converters are needed.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
