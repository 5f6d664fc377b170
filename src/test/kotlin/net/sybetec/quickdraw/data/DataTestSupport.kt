package net.sybetec.quickdraw.data

import net.sybetec.quickdraw.data.db.AppDatabase

/**
 * Robolectric keeps static state between tests while each test gets a new app and data folder:
 * called in @After so the next test's app opens its own database and settings store.
 */
fun dropDataSingletons() {
    val db = AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }
    (db.get(null) as AppDatabase?)?.close()
    db.set(null, null)
    val delegate = Class.forName("net.sybetec.quickdraw.data.preferences.QuickDrawPreferencesKt")
        .getDeclaredField("dataStore\$delegate").apply { isAccessible = true }.get(null)
    delegate.javaClass.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(delegate, null)
}
