package net.sybetec.quickdraw.data.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

import kotlinx.coroutines.flow.Flow

import net.sybetec.quickdraw.data.db.entities.GridCellEntity

/**
 * DAO для работы с ячейками сетки.
 * Предоставляет все необходимые запросы в виде suspend-функций и Flow.
 */
@Dao
interface GridCellDao {

    // ── Запросы (реактивные Flow и полная выборка) ──────────────────────────

    @Query("SELECT * FROM apps WHERE app_table = :tableId ORDER BY app_row, app_column")
    fun getCellsForTableFlow(tableId: Int): Flow<List<GridCellEntity>>

    /**
     * Sorted by table, then row, then column, so each table's cells come out contiguous and in
     * grid order.
     */
    @Query("SELECT * FROM apps ORDER BY app_table, app_row, app_column")
    suspend fun getAllCells(): List<GridCellEntity>

    /**
     * DISTINCT lists each table once. The list is empty when there are no cells.
     */
    @Query("SELECT DISTINCT app_table FROM apps ORDER BY app_table")
    fun getAllTableIdsFlow(): Flow<List<Int>>

    // ── Запросы (suspend — одноразовые чтения) ──────────────────────────────

    @Query("SELECT * FROM apps WHERE app_table = :tableId AND app_row = :row AND app_column = :col LIMIT 1")
    suspend fun getCellAt(tableId: Int, row: Int, col: Int): GridCellEntity?

    /**
     * Возвращает все ячейки для указанной таблицы.
     */
    @Query("SELECT * FROM apps WHERE app_table = :tableId ORDER BY app_row, app_column")
    suspend fun getCellsForTable(tableId: Int): List<GridCellEntity>

    /**
     * Возвращает общее количество записей.
     */
    @Query("SELECT COUNT(*) FROM apps")
    suspend fun getCount(): Int

    // ── Вставка (suspend) ──────────────────────────────────────────────────

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(cells: List<GridCellEntity>)

    /**
     * Вставляет или обновляет ячейку (replace по первичному ключу).
     * Возвращает row ID.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertOrUpdate(cell: GridCellEntity): Long

    // ── Удаление (suspend) ─────────────────────────────────────────────────

    @Query("DELETE FROM apps WHERE app_table = :tableId AND app_row = :row AND app_column = :col")
    suspend fun deleteAt(tableId: Int, row: Int, col: Int)

    /**
     * Does nothing if the id is absent.
     */
    @Query("DELETE FROM apps WHERE _id = :id")
    suspend fun deleteById(id: Long)

    /**
     * Removes every cell of the table. After that, the id drops out of getAllTableIdsFlow.
     */
    @Query("DELETE FROM apps WHERE app_table = :tableId")
    suspend fun deleteTable(tableId: Int)
}
