package net.sybetec.quickdraw.util

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable

import net.sybetec.quickdraw.data.db.entities.InstalledAppEntity

/**
 * Package manager look-ups for the grid and the app picker.
 */
object PackageUtils {

    /**
     * The app's icon, or null when the package is not installed.
     */
    fun getAppIcon(context: Context, packageName: String): Drawable? {
        return try {
            context.packageManager.getApplicationIcon(packageName)
        } catch (e: PackageManager.NameNotFoundException) {
            null
        }
    }

    /**
     * One entry per package with a launcher activity, sorted by label.
     */
    fun getInstalledLaunchableApps(context: Context): List<InstalledAppEntity> {
        val pm = context.packageManager
        val launcherIntent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        return pm.queryIntentActivities(launcherIntent, 0)
            .map { info ->
                InstalledAppEntity(
                    id = null,
                    packageName = info.activityInfo.packageName,
                    label = info.loadLabel(pm).toString(),
                    icon = null,
                    intent = null
                )
            }
            .distinctBy { it.packageName }
            .sortedBy { it.label?.lowercase() }
    }
}
