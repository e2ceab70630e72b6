package com.ixvono.device.device

import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.lifecycle.Lifecycle
import com.ixvono.device.AppDriver
import com.ixvono.device.IxvonoApp
import com.ixvono.device.device.ble.BleManager.State.CONNECTED
import com.ixvono.device.device.ble.BleManager.State.DISCONNECTED
import com.ixvono.device.stubs.StandIns
import java.io.File
import java.time.Duration
import kotlin.math.abs
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The device jobs through MainActivity, with the pendant and the glasses stand-ins in reach. */
@RunWith(RobolectricTestRunner::class)
class DeviceJobsTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    private val standIns = StandIns.start(listOf("pendant", "glasses"))
    private val pendant = standIns.pendant!!
    private val glasses = standIns.glasses!!
    private val app = IxvonoApp.instance
    private val driver = AppDriver(rule)

    @After
    fun stop() = standIns.stop()

    private fun until(ms: Long = 10_000, cond: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + ms
        while (!cond()) if (System.currentTimeMillis() > end) return false else driver.settle(100)
        return true
    }

    private fun connected() = app.esp32Ble.state.value == CONNECTED && app.glassBle.state.value == CONNECTED

    /** Launches (the app connects both devices as it comes to the foreground) and signs in. */
    private fun start() = driver.launch().apply { assertTrue(until(cond = ::connected)); login() }

    @Test
    fun autoConnectsInTheForegroundAndDisconnectsInTheBackground() {
        driver.launch()
        assertTrue(until(cond = ::connected))
        // TIME_SYNC set the pendant's clock; both addresses are remembered.
        assertTrue(until { pendant.clock != null })
        assertTrue(abs(pendant.clock!! - System.currentTimeMillis() / 1000) < 60)
        assertTrue(until { runBlocking { app.prefsManager.getEsp32Mac() == "24:0A:C4:00:A1:01" && app.prefsManager.getGlassMac() == "C0:00:00:00:89:01" } })
        driver.scenario.moveToState(Lifecycle.State.CREATED)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        assertTrue(until { app.esp32Ble.state.value == DISCONNECTED && app.glassBle.state.value == DISCONNECTED })
    }

    @Test
    fun deviceManagerConnectsCapturesWakesAndActivates() {
        start().steps("tap 我", "tap 设备管理")
        assertEquals(driver.screen().toString(), 2, driver.screen().count { it == "已连接" })
        driver.step("tap 断开连接")
        assertTrue(until { driver.screen().count { it == "已连接" } == 1 && "扫描连接" in driver.screen() })
        driver.step("tap 扫描连接")
        assertTrue(until { driver.screen().count { it == "已连接" } == 2 })

        driver.step("tap 拍照教学")
        assertTrue(until { pendant.capture == "face_capture 2" })
        driver.step("tap 翻译教学")
        assertTrue(until { pendant.capture == "translate_capture 2" })

        // The wake switch starts and stops the background service (its notification).
        driver.step("toggle 1")
        assertTrue(until { "{待命中: 眼镜已连接，可语音唤醒}" in driver.notifications() })
        driver.step("toggle 1")
        assertTrue(until { driver.notifications().isEmpty() })

        // The status is asked with each remembered address, never with an empty one.
        val asked = standIns.backend.asked
        assertTrue(asked.toString(), "GET devices/activation/24:0A:C4:00:A1:01" in asked && "GET devices/activation/C0:00:00:00:89:01" in asked)
        assertFalse("GET devices/activation" in asked)
        driver.steps("tap 设备激活", "type 1 TRIAL12345", "tap 激活")
        assertTrue(driver.waitFor("激活码无效或已被使用"))
        assertTrue("POST devices/activate" in asked)
    }

    @Test
    fun meetingModeFromTheConversation() {
        start().steps("tap 会议模式")
        assertTrue(until { pendant.meeting })
        assertTrue("会议模式中" in driver.screen())
        driver.step("tap 结束会议")
        assertTrue(until { !pendant.meeting })
        // The pendant being ready made the app ask for a key; none is granted, the default key serves.
        assertTrue("POST users/me/activate-device" in standIns.backend.asked)
        assertNull(runBlocking { app.deviceRepo.getQwenApiKey() })
        driver.steps("type 1 你好", "tapdesc 发送")
        assertTrue(driver.waitFor("你说：你好"))
    }

    @Test
    fun powerDiagnosticsShowThePendantsWifiStats() {
        start().steps("tap 我", "tap 功耗诊断", "tap 立即刷新")
        assertTrue(driver.waitFor("本次开机尚未开启过 WiFi"))
        // One sample: the chart still waits for a second one, which the 2-second refresh brings.
        assertTrue("等待数据..." in driver.screen())
        // Wall-clock time from here on, so the refresh's 2-second pause passes.
        driver.steps("tap 每 2 秒自动刷新", "realtime")
        assertTrue(until(6_000) { "等待数据..." !in driver.screen() })
        pendant.oldFirmware = true
        assertTrue(driver.waitFor("固件暂不支持 WiFi 状态查询"))
    }

    @Test
    fun glassesPhotoIsSavedAndAnswered() {
        start().steps("tap 眼镜拍照")
        assertTrue(driver.waitFor("图片（", 30_000))
        val saved = File(app.filesDir, "glasses/photos").listFiles()!!.single()
        assertArrayEquals(glasses.photos.last().data, saved.readBytes())
        assertTrue(driver.screen().any { "一张 image/jpeg 图片（${saved.length()} 字节）" in it })
    }
}
