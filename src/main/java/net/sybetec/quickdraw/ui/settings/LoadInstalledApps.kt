/*
 * Suspending wrapper that returns the launchable installed apps that PackageUtils finds for the
 * given context, as entities.
 */
package net.sybetec.quickdraw.ui.settings

import android.content.Context
import net.sybetec.quickdraw.data.db.entities.InstalledAppEntity
import net.sybetec.quickdraw.util.PackageUtils

suspend fun loadInstalledApps(context: Context): List<InstalledAppEntity> {
    return PackageUtils.getInstalledLaunchableApps(context)
}
