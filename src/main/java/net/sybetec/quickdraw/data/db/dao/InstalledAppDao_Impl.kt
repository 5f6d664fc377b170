package net.sybetec.quickdraw.data.db.dao

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow
import net.sybetec.quickdraw.data.db.entities.InstalledAppEntity

/**
 * Maps InstalledAppEntity to rows of installed_apps. Every column is nullable on both write and
 * read.
 */
@Suppress("UNCHECKED_CAST", "LocalVariableName")
public class InstalledAppDao_Impl(
  private val __db: RoomDatabase,
) : InstalledAppDao {
  private val __insertAdapterOfInstalledAppEntity: EntityInsertAdapter<InstalledAppEntity>
  init {
    this.__insertAdapterOfInstalledAppEntity = object : EntityInsertAdapter<InstalledAppEntity>() {
      // REPLACE: an app row whose _id already exists is overwritten by the incoming one.
      override fun createQuery(): String = "INSERT OR REPLACE INTO `installed_apps` (`_id`,`pack_name`,`label`,`icon`,`intent`) VALUES (?,?,?,?,?)"

      override fun bind(statement: SQLiteStatement, entity: InstalledAppEntity) {
        val _tmpId: Long? = entity.id
        if (_tmpId == null) {
          statement.bindNull(1)
        } else {
          statement.bindLong(1, _tmpId)
        }
        val _tmpPackageName: String? = entity.packageName
        if (_tmpPackageName == null) {
          statement.bindNull(2)
        } else {
          statement.bindText(2, _tmpPackageName)
        }
        val _tmpLabel: String? = entity.label
        if (_tmpLabel == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmpLabel)
        }
        val _tmpIcon: ByteArray? = entity.icon
        if (_tmpIcon == null) {
          statement.bindNull(4)
        } else {
          statement.bindBlob(4, _tmpIcon)
        }
        val _tmpIntent: String? = entity.intent
        if (_tmpIntent == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpIntent)
        }
      }
    }
  }

  /**
   * The whole list goes in under one transaction, so a failure rolls back every app in it.
   */
  public override suspend fun insertAll(apps: List<InstalledAppEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfInstalledAppEntity.insert(_connection, apps)
  }

  /**
   * Re-runs the query and emits a fresh list whenever installed_apps is written through this
   * database.
   */
  public override fun getAllAppsFlow(): Flow<List<InstalledAppEntity>> {
    val _sql: String = "SELECT * FROM installed_apps ORDER BY label ASC"
    return createFlow(__db, false, arrayOf("installed_apps")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "_id")
        val _columnIndexOfPackageName: Int = getColumnIndexOrThrow(_stmt, "pack_name")
        val _columnIndexOfLabel: Int = getColumnIndexOrThrow(_stmt, "label")
        val _columnIndexOfIcon: Int = getColumnIndexOrThrow(_stmt, "icon")
        val _columnIndexOfIntent: Int = getColumnIndexOrThrow(_stmt, "intent")
        val _result: MutableList<InstalledAppEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: InstalledAppEntity
          val _tmpId: Long?
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpId = null
          } else {
            _tmpId = _stmt.getLong(_columnIndexOfId)
          }
          val _tmpPackageName: String?
          if (_stmt.isNull(_columnIndexOfPackageName)) {
            _tmpPackageName = null
          } else {
            _tmpPackageName = _stmt.getText(_columnIndexOfPackageName)
          }
          val _tmpLabel: String?
          if (_stmt.isNull(_columnIndexOfLabel)) {
            _tmpLabel = null
          } else {
            _tmpLabel = _stmt.getText(_columnIndexOfLabel)
          }
          val _tmpIcon: ByteArray?
          if (_stmt.isNull(_columnIndexOfIcon)) {
            _tmpIcon = null
          } else {
            _tmpIcon = _stmt.getBlob(_columnIndexOfIcon)
          }
          val _tmpIntent: String?
          if (_stmt.isNull(_columnIndexOfIntent)) {
            _tmpIntent = null
          } else {
            _tmpIntent = _stmt.getText(_columnIndexOfIntent)
          }
          _item = InstalledAppEntity(_tmpId,_tmpPackageName,_tmpLabel,_tmpIcon,_tmpIntent)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getAllApps(): List<InstalledAppEntity> {
    val _sql: String = "SELECT * FROM installed_apps ORDER BY label ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "_id")
        val _columnIndexOfPackageName: Int = getColumnIndexOrThrow(_stmt, "pack_name")
        val _columnIndexOfLabel: Int = getColumnIndexOrThrow(_stmt, "label")
        val _columnIndexOfIcon: Int = getColumnIndexOrThrow(_stmt, "icon")
        val _columnIndexOfIntent: Int = getColumnIndexOrThrow(_stmt, "intent")
        val _result: MutableList<InstalledAppEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: InstalledAppEntity
          val _tmpId: Long?
          if (_stmt.isNull(_columnIndexOfId)) {
            _tmpId = null
          } else {
            _tmpId = _stmt.getLong(_columnIndexOfId)
          }
          val _tmpPackageName: String?
          if (_stmt.isNull(_columnIndexOfPackageName)) {
            _tmpPackageName = null
          } else {
            _tmpPackageName = _stmt.getText(_columnIndexOfPackageName)
          }
          val _tmpLabel: String?
          if (_stmt.isNull(_columnIndexOfLabel)) {
            _tmpLabel = null
          } else {
            _tmpLabel = _stmt.getText(_columnIndexOfLabel)
          }
          val _tmpIcon: ByteArray?
          if (_stmt.isNull(_columnIndexOfIcon)) {
            _tmpIcon = null
          } else {
            _tmpIcon = _stmt.getBlob(_columnIndexOfIcon)
          }
          val _tmpIntent: String?
          if (_stmt.isNull(_columnIndexOfIntent)) {
            _tmpIntent = null
          } else {
            _tmpIntent = _stmt.getText(_columnIndexOfIntent)
          }
          _item = InstalledAppEntity(_tmpId,_tmpPackageName,_tmpLabel,_tmpIcon,_tmpIntent)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun clearAll(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM installed_apps"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
