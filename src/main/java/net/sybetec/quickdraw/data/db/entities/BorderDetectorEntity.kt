package net.sybetec.quickdraw.data.db.entities

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One edge trigger (table `b_detector_table`): the screen border it sits on (a BorderSide id),
 * its strip thickness (`width`), `length` and `position` along the edge, and the table it opens
 * (`action`).
 */
@Entity(tableName = "b_detector_table")
data class BorderDetectorEntity(
    @PrimaryKey(autoGenerate = true) @ColumnInfo(name = "_id") val id: Long? = null,
    @ColumnInfo(name = "is_enabled") val isEnabled: Boolean?,
    @ColumnInfo(name = "is_portrait") val isPortrait: Boolean?,
    @ColumnInfo(name = "border") val border: Int?,
    @ColumnInfo(name = "width") val width: Int?,
    @ColumnInfo(name = "length") val length: Int?,
    @ColumnInfo(name = "position") val position: Int?,
    @ColumnInfo(name = "action") val action: String?,
    @ColumnInfo(name = "appearance") val appearance: Int?,
    @ColumnInfo(name = "haptic") val haptic: Boolean?,
    @ColumnInfo(name = "bar_color") val barColor: Int? = null
)
