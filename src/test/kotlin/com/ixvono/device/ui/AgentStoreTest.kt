package com.ixvono.device.ui

import android.content.Context
import android.net.ConnectivityManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ApplicationProvider
import com.ixvono.device.AppDriver
import com.ixvono.device.stubs.StandIns
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork

/** Job J9: the agent store against the backend stand-in, and the ixvono://ai deep link. */
@RunWith(RobolectricTestRunner::class)
class AgentStoreTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    private val standIns = StandIns.start()

    @After
    fun stop() = standIns.stop()

    /**
     * Launches, optionally with a deep link, and then logs in.
     */
    private fun loggedIn(uri: String? = null) = AppDriver(rule).apply { launch(uri); login() }

    @Test
    fun listsSearchesBuysUnpaidAndReviewsAnOwnedAgent() {
        val ui = loggedIn()
        ui.step("tap 智能体")
        assertTrue(ui.waitFor("写作助手"))
        // Installed: only the user's agents (the stand-in gives every new user its free one).
        ui.step("tap 已安装")
        assertTrue(ui.waitFor("随身笔记"))
        // The installed tab shows owned agents only.
        assertFalse(ui.screen().toString(), "写作助手" in ui.screen())
        ui.step("tap 市场")
        assertTrue(ui.waitFor("同声翻译"))
        // Buying places an order, but billing stays unpaid: the agent is still for sale.
        ui.steps("tap 同声翻译", "tap 购买", "wait 1000")
        // The price is still shown after buying, because the order stays unpaid.
        assertTrue(ui.screen().toString(), "¥19.90" in ui.screen())
        ui.step("type 1 笔记")
        assertFalse("search narrows the list", "同声翻译" in ui.screen())
        ui.steps("tap 随身笔记", "tap 评价", "type 2 整理得很清楚", "tap 提交", "wait 1000")
        assertFalse("the review dialog closed", "给这个技能打分" in ui.screen())
        ui.steps("tap 已安装", "wait 1000", "tap 随身笔记")
        // The rating reflects the one review just submitted.
        assertTrue(ui.screen().toString(), ui.waitFor("评分: ★★★★★ 5.0 · 1 评价"))
    }

    @Test
    fun deepLinkOpensTheAgentAfterLoginAndABlankCodeDoesNothing() {
        val ui = AppDriver(rule).launch("ixvono://ai/notes")
        // The store waits for its list in real time before it opens the detail.
        ui.step("realtime")
        ui.login()
        assertTrue(ui.screen().toString(), ui.waitFor("状态: 已安装"))
        ui.scenario.close()
        // %20 decodes to a blank agent code.
        ui.launch("ixvono://ai/%20")
        assertTrue(ui.waitFor("输入消息..."))
        // The blank code leaves the app on the chat screen and never opens the store.
        assertFalse(ui.screen().toString(), "搜索智能体" in ui.screen())
    }

    @Test
    fun backendErrorShowsRetryAndLostNetworkTheBanner() {
        val ui = loggedIn()
        // Requests now fail, so the store shows its retry button.
        standIns.backend.down = true
        ui.step("tap 智能体")
        assertTrue(ui.screen().toString(), ui.waitFor("重试"))
        standIns.backend.down = false
        ui.step("tap 重试")
        assertTrue(ui.waitFor("写作助手"))
        val cm = shadowOf(ApplicationProvider.getApplicationContext<Context>().getSystemService(ConnectivityManager::class.java))
        // Clears the active network and tells every registered callback that it was lost, which is
        // what the banner follows.
        cm.setActiveNetworkInfo(null)
        cm.networkCallbacks.forEach { it.onLost(ShadowNetwork.newInstance(0)) }
        assertTrue(ui.waitFor("网络不可用，请检查网络连接"))
    }

    @Test
    fun refusedMarketShowsItsMessage() {
        val ui = loggedIn()
        standIns.backend.refusing = true
        ui.step("tap 智能体")
        assertTrue(ui.screen().toString(), ui.waitFor("服务繁忙，请稍后再试"))
    }

    @Test
    fun quickSwitchToInstalledKeepsTheOwnedList() {
        val ui = loggedIn()
        // The market's two requests are still under way when the installed tab is chosen.
        standIns.backend.latencyMs = 500
        // The wait lets the slow market replies arrive after the switch; they must not replace the
        // installed list.
        ui.steps("tap 智能体", "tap 已安装", "wait 2500")
        assertTrue(ui.waitFor("随身笔记"))
        assertFalse(ui.screen().toString(), "写作助手" in ui.screen())
    }

    @Test
    fun tabsAfterTheDeepLinkKeepOneTabAboveTheStore() {
        val ui = loggedIn("ixvono://ai/notes")
        assertTrue(ui.waitFor("搜索智能体"))
        // Switching tabs back and forth after the deep link must not stack extra copies of the
        // store.
        ui.steps("tap 我", "tap 智能体", "tap 我", "back")
        assertTrue(ui.screen().toString(), ui.waitFor("搜索智能体"))
        ui.step("back")
        // The second back must not reach the 我 tab's screen.
        assertFalse(ui.screen().toString(), "138****8000" in ui.screen())
    }
}
