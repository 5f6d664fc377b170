/*
 * Declares the queries Room implements for the `installed_apps` table: all apps sorted by label,
 * either as a one-shot list or as a Flow, a bulk insert that replaces rows on conflict, and a
 * delete of the whole table.
 */
package net.sybetec.quickdraw.data.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow
import net.sybetec.quickdraw.data.db.entities.InstalledAppEntity

@Dao
interface InstalledAppDao {

    @Query("SELECT * FROM installed_apps ORDER BY label ASC")
    fun getAllAppsFlow(): Flow<List<InstalledAppEntity>>

    @Query("SELECT * FROM installed_apps ORDER BY label ASC")
    suspend fun getAllApps(): List<InstalledAppEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(apps: List<InstalledAppEntity>)

    @Query("DELETE FROM installed_apps")
    suspend fun clearAll()
}
