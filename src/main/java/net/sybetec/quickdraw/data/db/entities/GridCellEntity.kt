package net.sybetec.quickdraw.data.db.entities

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One cell of a launcher grid table (table `apps`). `type` is a CellType id; `intentUri` holds the
 * app's launch intent or, for a folder, the target table.
 */
@Entity(tableName = "apps")
data class GridCellEntity(
    @PrimaryKey(autoGenerate = true) @ColumnInfo(name = "_id") val id: Long? = null,
    @ColumnInfo(name = "app_table") val tableId: Int,
    @ColumnInfo(name = "app_row") val row: Int,
    @ColumnInfo(name = "app_column") val column: Int,
    @ColumnInfo(name = "app_type") val type: Int,
    @ColumnInfo(name = "app_name") val name: String?,
    @ColumnInfo(name = "app_intent") val intentUri: String?,
    @ColumnInfo(name = "app_action") val action: String?,
    @ColumnInfo(name = "app_icon") val iconBytes: ByteArray? = null
)
