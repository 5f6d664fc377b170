/*
 * Tests that the boot broadcast starts EdgeDetectorService only when the service setting is on. It
 * also tests SystemActionUtils.executeSystemAction for the volume panel, the connectivity and
 * Bluetooth screens and the torch. Robolectric shadows show the started services and activities,
 * the stream volume and the camera torch state.
 */
package net.sybetec.quickdraw.service

import android.app.Application
import android.content.Context
import android.content.Intent
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.AudioManager
import android.provider.Settings
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import net.sybetec.quickdraw.data.preferences.QuickDrawPreferences
import net.sybetec.quickdraw.idle
import net.sybetec.quickdraw.resetAppSingletons
import net.sybetec.quickdraw.waitFor
import net.sybetec.quickdraw.util.SystemActionUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics

@RunWith(RobolectricTestRunner::class)
class BootAndSystemActionsTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    @After
    fun tearDown() = resetAppSingletons()

    @Test
    fun bootStartsTheDetectorServiceOnlyWhenTheServiceSettingIsOn() {
        // With the setting at its default, boot must start nothing. Idling before and after the
        // sleep gives any background check the chance to post work and run it before the
        // assertion.
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        idle()
        Thread.sleep(300)
        idle()
        assertNull(shadowOf(app).peekNextStartedService())

        runBlocking { QuickDrawPreferences(app).setServiceEnabled(true) }
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        // The start can come after background work, so it is polled for instead of checked once.
        waitFor("detector start") { shadowOf(app).peekNextStartedService() != null }
        val started = shadowOf(app).nextStartedService
        assertEquals(EdgeDetectorService::class.java.name, started.component?.className)
        assertEquals(EdgeDetectorService.ACTION_START, started.action)
    }

    @Test
    fun volumeWifiAndBluetoothActions() {
        val audio = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC)
        // 34 only shows the volume panel: it reports success and leaves the level alone.
        assertTrue(SystemActionUtils.executeSystemAction(app, 34))
        assertEquals(volume, audio.getStreamVolume(AudioManager.STREAM_MUSIC))

        // Action 25 opens the internet connectivity panel and action 28 opens the Bluetooth
        // settings. Both are started from the application context, so they must carry
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue(SystemActionUtils.executeSystemAction(app, 25))
        val wifi = shadowOf(app).nextStartedActivity
        assertEquals(Settings.Panel.ACTION_INTERNET_CONNECTIVITY, wifi.action)
        assertTrue(wifi.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)

        assertTrue(SystemActionUtils.executeSystemAction(app, 28))
        val bluetooth = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, bluetooth.action)
        assertTrue(bluetooth.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }

    @Test
    fun torchTogglesOnTheCameraWithAFlash() {
        // Resets the static torch state that a previous test may have left behind.
        SystemActionUtils.torchCameraId = null
        SystemActionUtils.isTorchOn = false
        val cameras = app.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        val front = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(front).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, false)
        val back = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(back).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true)
        // Camera "0" has no flash and "1" has one, so action 27 must pick "1"; the second call
        // turns the torch off again.
        shadowOf(cameras).addCamera("0", front)
        shadowOf(cameras).addCamera("1", back)

        assertTrue(SystemActionUtils.executeSystemAction(app, 27))
        assertTrue(shadowOf(cameras).getTorchMode("1"))
        assertTrue(SystemActionUtils.executeSystemAction(app, 27))
        assertFalse(shadowOf(cameras).getTorchMode("1"))
    }
}
