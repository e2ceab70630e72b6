package com.ixvono.device

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.ixvono.device.stubs.StandIns
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    private val standIns = StandIns.start()

    @After
    fun stop() = standIns.stop()

    @Test
    fun startsLoggedOutOnTheLoginScreen() {
        val screen = AppDriver(rule).launch().screen()
        // The screen's texts become the failure message, so a failing run shows what was there
        // instead.
        assertTrue(screen.toString(), "登录/注册" in screen && "获取验证码" in screen)
    }
}
