/*
 * Builds one migration from each old schema version, 1 through 7, directly to version 8, so Room
 * can upgrade any earlier file in one step. Every migration rebuilds the apps and installed_apps
 * tables the same way. It copies the listed columns into a new table, drops the old table and
 * renames the copy, so columns not listed are not carried over.
 */
package net.sybetec.quickdraw.data.db

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

fun getDatabaseMigrations(): Array<Migration> {
    // The range yields seven Migration objects with the same body; for example, startVersion 3
    // gives Migration(3, 8).
    return (1..7).map { startVersion ->
        object : Migration(startVersion, 8) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Each table is rebuilt in its own try block, so an error on apps is printed and
                // installed_apps is still rebuilt.
                try {
                    db.execSQL("CREATE TABLE IF NOT EXISTS apps_new (_id INTEGER PRIMARY KEY AUTOINCREMENT, app_table INTEGER NOT NULL, app_row INTEGER NOT NULL, app_column INTEGER NOT NULL, app_type INTEGER NOT NULL, app_name TEXT, app_intent TEXT, app_action TEXT, app_icon BLOB)")
                    // INSERT ... SELECT without target column names copies by position, so this
                    // SELECT list must match the column order of apps_new.
                    db.execSQL("INSERT INTO apps_new SELECT _id, app_table, app_row, app_column, app_type, app_name, app_intent, app_action, app_icon FROM apps")
                    db.execSQL("DROP TABLE apps")
                    db.execSQL("ALTER TABLE apps_new RENAME TO apps")
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                try {
                    db.execSQL("CREATE TABLE IF NOT EXISTS installed_apps_new (_id INTEGER PRIMARY KEY AUTOINCREMENT, pack_name TEXT, label TEXT, icon BLOB, intent TEXT)")
                    db.execSQL("INSERT INTO installed_apps_new SELECT _id, pack_name, label, icon, intent FROM installed_apps")
                    db.execSQL("DROP TABLE installed_apps")
                    db.execSQL("ALTER TABLE installed_apps_new RENAME TO installed_apps")
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }.toTypedArray()
}
