package com.ixvono.device.ui

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ApplicationProvider
import com.ixvono.device.AppDriver
import com.ixvono.device.IxvonoApp
import com.ixvono.device.data.api.RegisterReq
import com.ixvono.device.data.api.SmsCodeReq
import com.ixvono.device.stubs.StandIns
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Jobs J1-J3: log in, stay logged in, the 我 tab, log out; and their error paths. */
@RunWith(RobolectricTestRunner::class)
class AuthTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    private val standIns = StandIns.start()
    private val app = ApplicationProvider.getApplicationContext<IxvonoApp>()

    @After
    fun stop() = standIns.stop()

    private fun storedToken() = runBlocking { app.prefsManager.getUserToken() }

    @Test
    fun newPhoneRegistersThenRenamesAndLogsOut() {
        // A phone the stand-in doesn't know: login answers 1004 and the app registers it.
        val ui = AppDriver(rule).launch()
        ui.login()
        assertTrue(ui.screen().toString(), ui.waitFor("输入消息..."))
        ui.step("tap 我")
        assertTrue(ui.waitFor("138****8000"))
        ui.steps("tap 用户8000", "type 1 bob1", "tap 保存")
        assertTrue("renamed through auth/profile, shown from auth/me", ui.waitFor("bob1"))
        ui.steps("tap 退出登录", "tap 退出")
        assertTrue(ui.waitFor("登录/注册"))
        assertEquals("", storedToken())
    }

    @Test
    fun theAppsServerIsReachedOverTlsUnlessASettingSaysOtherwise() {
        val standIn = System.clearProperty("ixvono.backend")
        try {
            assertTrue(app.resolveBaseUrl(), app.resolveBaseUrl().startsWith("https://"))
        } finally {
            System.setProperty("ixvono.backend", standIn)
        }
    }

    @Test
    fun storedTokenRestoresTheLogin() {
        val ui = AppDriver(rule)
        // A token an earlier run stored: the stand-in issued it at registration.
        runBlocking {
            val code = app.backendApi.sendSmsCode(SmsCodeReq("13900139000", "login")).data!!.devCode!!
            app.prefsManager.setUserToken(app.backendApi.register(RegisterReq("13900139000", code)).data!!.token)
        }
        ui.launch()
        assertTrue(ui.screen().toString(), ui.waitFor("输入消息..."))
        ui.step("tap 我")
        assertTrue(ui.waitFor("139****9000"))
    }

    @Test
    fun unknownTokenOnMeLogsOutAndWrongCodeShowsTheError() {
        val ui = AppDriver(rule)
        runBlocking { app.prefsManager.setUserToken("revoked") }
        ui.launch()
        assertTrue(ui.waitFor("输入消息..."))
        // auth/me answers 1004: the login is cleared and the login screen shows.
        ui.step("tap 我")
        assertTrue(ui.waitFor("获取验证码"))
        assertEquals("", storedToken())
        // Digits only, at most 11.
        ui.step("type 1 138-0013-8000 99")
        assertTrue(ui.screen().toString(), "[13800138000]" in ui.screen())
        // The stand-in issues 6 digits, so 4 never match.
        ui.steps("tap 获取验证码", "wait 500", "type 2 1234", "toggle 1", "tap 登录/注册")
        assertTrue(ui.waitFor("验证码错误或已过期"))
    }

    @Test
    fun signedInAppSurvivesTheActivityBeingMadeAgain() {
        // A turned phone: the activity is made again while the login screen's model still holds its success.
        val ui = AppDriver(rule).launch()
        ui.login()
        assertTrue(ui.waitFor("输入消息..."))
        ui.scenario.recreate()
        ui.settle(1000)
        assertTrue(ui.screen().toString(), ui.waitFor("输入消息..."))
    }
}
