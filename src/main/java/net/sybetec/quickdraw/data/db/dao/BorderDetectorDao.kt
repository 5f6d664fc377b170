/*
 * Declares the queries Room runs against b_detector_table. Reads cover all detectors, enabled
 * ones, and enabled ones for one orientation, each ordered by _id and available either as a
 * one-shot suspend call or as a Flow that re-emits when the table changes. Count, upsert and
 * delete calls complete the set.
 */
package net.sybetec.quickdraw.data.db.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

import kotlinx.coroutines.flow.Flow

import net.sybetec.quickdraw.data.db.entities.BorderDetectorEntity

/**
 * DAO для управления настройками краевых детекторов.
 */
@Dao
interface BorderDetectorDao {

    /**
     * The ascending _id order keeps list positions stable across emissions.
     */
    @Query("SELECT * FROM b_detector_table ORDER BY `_id`")
    fun getAllDetectorsFlow(): Flow<List<BorderDetectorEntity>>

    @Query("SELECT * FROM b_detector_table ORDER BY `_id`")
    suspend fun getAllDetectors(): List<BorderDetectorEntity>

    /**
     * The Boolean isPortrait is bound as 1 or 0. Rows whose is_enabled or is_portrait is NULL
     * never match.
     */
    @Query("""
        SELECT * FROM b_detector_table 
        WHERE is_enabled = 1 AND is_portrait = :isPortrait 
        ORDER BY `_id`
    """)
    suspend fun getEnabledDetectorsForOrientation(isPortrait: Boolean): List<BorderDetectorEntity>

    @Query("""
        SELECT * FROM b_detector_table 
        WHERE is_enabled = 1 AND is_portrait = :isPortrait 
        ORDER BY `_id`
    """)
    fun getEnabledDetectorsForOrientationFlow(isPortrait: Boolean): Flow<List<BorderDetectorEntity>>

    /**
     * Returns null when no row has this id.
     */
    @Query("SELECT * FROM b_detector_table WHERE `_id` = :id")
    suspend fun getDetectorById(id: Long): BorderDetectorEntity?

    @Query("SELECT * FROM b_detector_table WHERE is_enabled = 1 ORDER BY `_id`")
    fun getEnabledDetectorsFlow(): Flow<List<BorderDetectorEntity>>

    /**
     * Counts every row, whether enabled or not.
     */
    @Query("SELECT COUNT(*) FROM b_detector_table")
    suspend fun getCount(): Int

    /**
     * With REPLACE, an entity whose _id already exists replaces the old row, so the list acts as a
     * batch upsert.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(detectors: List<BorderDetectorEntity>)

    /**
     * Returns the row id of the inserted or replacing row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertOrUpdate(detector: BorderDetectorEntity): Long

    /**
     * Matches the row by the entity's _id primary key. If no row matches, nothing is deleted.
     */
    @Delete
    suspend fun delete(detector: BorderDetectorEntity)

    /**
     * Deleting an id that does not exist changes nothing.
     */
    @Query("DELETE FROM b_detector_table WHERE `_id` = :id")
    suspend fun deleteById(id: Long)
}
