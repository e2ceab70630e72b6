package com.ixvono.device.datacenter

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.ixvono.device.AppDriver
import com.ixvono.device.IxvonoApp
import com.ixvono.device.service.Esp32SyncOrchestrator
import com.ixvono.device.service.SyncReminderReceiver
import com.ixvono.device.stubs.StandIns
import com.ixvono.device.ui.pages.datacenter.DataCenterViewModel
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The data center (J17) and the file pages (J20) through MainActivity, against the stand-ins. */
@RunWith(RobolectricTestRunner::class)
class DataCenterTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    private var standIns: StandIns? = null
    private val app get() = IxvonoApp.instance
    private val rec = "REC_20250301_093000.wav"

    @After
    fun stop() { standIns?.stop() }

    private fun seed() {
        StandIns.localFile("recordings $rec 九点半开会，讨论发布")
        StandIns.localFile("photos IMG_20250301_101500.jpg")
        StandIns.localFile("videos VID_20250301_110000.mp4")
        StandIns.localFile("documents 周报.txt")
    }

    /**
     * The before hook runs after login and before navigation, so anything it writes is in place
     * when the data center opens.
     */
    private fun openDataCenter(before: () -> Unit = {}) =
        AppDriver(rule).launch().apply { login(); before(); steps("tap 我", "tap 数据中心", "wait 1500") }

    @Test
    fun filesByCategoryHiddenForNotActivatedDevicesAndFilePagesOpenATranscript() {
        standIns = StandIns.start()
        seed()
        val ui = openDataCenter()
        val screen = ui.screen()
        // Each category label must be directly followed on screen by its count of 1.
        for (label in listOf("录音", "图片", "录像", "文档")) assertTrue(screen.toString(), listOf(label, "1") in screen.windowed(2))
        // With no activated device, the recordings list stays empty even though a recording
        // exists.
        assertTrue("暂无录音文件" in screen && rec !in screen)
        // A sync that fails shows the orchestrator's error.
        app.esp32SyncOrchestrator.startSync()
        assertTrue(ui.waitFor("ESP32 BLE 异常"))

        ui.steps("tap 文件管理")
        assertTrue(ui.waitFor("周报.txt"))
        // The file manager lists all four files whatever the activation.
        assertTrue(ui.screen().toString(), listOf(rec, "IMG_20250301_101500.jpg", "VID_20250301_110000.mp4", "周报.txt").all { it in ui.screen() })
        ui.steps("tap 照片")
        // The 照片 tab shows only the photo.
        assertTrue("IMG_20250301_101500.jpg" in ui.screen() && rec !in ui.screen())
        // Going back to all files and opening the recording shows its transcript.
        ui.steps("back", "tap $rec")
        assertTrue(ui.screen().toString(), ui.waitFor("九点半开会，讨论发布"))
    }

    @Test
    fun notActivatedDevicesRefuseTheDailyAutoSync() {
        standIns = StandIns.start(listOf("pendant", "glasses"))
        val ui = openDataCenter {
            // Setting last_sync_time 25 h back makes the daily automatic sync due.
            runBlocking { app.prefsManager.putString("last_sync_time", (System.currentTimeMillis() - 25 * 3600_000L).toString()) }
        }
        assertTrue(ui.screen().toString(), ui.waitFor("吊坠 · 未激活") && ui.waitFor("眼镜 · 未激活"))
        // Both devices connected and 25 h since the last sync: the sync starts by itself and is refused.
        val end = System.currentTimeMillis() + 15_000
        // Polls for up to 15 s while a 重试 button is shown, until the refusal has settled.
        while ("重试" in ui.screen() && System.currentTimeMillis() < end) ui.settle(200)
        assertTrue(ui.screen().toString(), "设备未激活，无法同步数据" in ui.screen() && "重试" !in ui.screen())
        // The refusal leaves the orchestrator idle and turns on neither device's hotspot.
        assertEquals(Esp32SyncOrchestrator.Phase.IDLE, app.esp32SyncOrchestrator.state.value.phase)
        assertFalse(standIns!!.pendant!!.hotspotOn || standIns!!.glasses!!.hotspotOn)
    }

    @Test
    fun deleteRemovesTheRowsFileAndItsTranscript() {
        seed()
        val vm = DataCenterViewModel(app)
        // Waits for the view model to load one file per category.
        until { vm.uiState.value.categories.all { it.count == 1 } }
        val item = DataCenterViewModel.FileItem(rec, 32_044, 0, "吊坠", true, 1)
        vm.deleteFile(item)
        // categories[0] is the recordings entry, whose count drops to zero.
        until { vm.uiState.value.categories[0].count == 0 }
        // The file under sounds/ and its transcript row are gone, while the photo stays.
        assertFalse(File(app.filesDir, "sounds/$rec").exists())
        assertNull(runBlocking { app.database.transcriptDao().getByFileName(rec) })
        assertTrue(File(app.filesDir, "photos/IMG_20250301_101500.jpg").exists())
    }

    @Test
    fun reminderNotifiesOnlyAfter24hWithoutSync() {
        val now = System.currentTimeMillis()
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        val notes = shadowOf(app.getSystemService(NotificationManager::class.java))
        val prefs = app.getSharedPreferences("ixvono_sync", Context.MODE_PRIVATE)
        fun remindAfterSyncAgo(hours: Long) {
            // commit writes the value synchronously, before schedule24h and the receiver read it.
            prefs.edit().putLong("last_sync_time", now - hours * 3600_000L).commit()
            SyncReminderReceiver.schedule24h(app)
            val alarm = alarms.peekNextScheduledAlarm()!!
            // The alarm is due 24 h after now, with 5 s of slack for time spent in the test.
            assertTrue(alarm.triggerAtMs - now in 24 * 3600_000L..24 * 3600_000L + 5_000)
            // Firing the alarm and idling the looper runs the receiver.
            alarms.fireAlarm(alarm); shadowOf(Looper.getMainLooper()).idle()
        }
        remindAfterSyncAgo(23)
        // At 23 h since the last sync, no notification is posted.
        assertTrue(notes.allNotifications.isEmpty())
        remindAfterSyncAgo(24)
        assertEquals("超过 24 小时未同步，打开 APP 自动备份数据", notes.allNotifications.single().extras.getString(Notification.EXTRA_TEXT))
    }

    /**
     * Polls done for up to 10 s while idling the main looper, then asserts it so that a timeout
     * fails the test.
     */
    private fun until(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        assertTrue(done())
    }
}
