package net.sybetec.quickdraw.data.db.entities

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A launchable app as listed in the app picker (table `installed_apps`).
 */
@Entity(tableName = "installed_apps")
data class InstalledAppEntity(
    @PrimaryKey(autoGenerate = true) @ColumnInfo(name = "_id") val id: Long?,
    @ColumnInfo(name = "pack_name") val packageName: String?,
    @ColumnInfo(name = "label") val label: String?,
    @ColumnInfo(name = "icon") val icon: ByteArray?,
    @ColumnInfo(name = "intent") val intent: String?
)
