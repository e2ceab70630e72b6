package com.ixvono.device.commerce

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.ixvono.device.AppDriver
import com.ixvono.device.IxvonoApp
import com.ixvono.device.ui.pages.orders.IncrementCheckoutViewModel
import com.ixvono.device.stubs.StandIns
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The commerce jobs from the 我 tab against the backend stand-in, whose billing answers unpaid. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class CommerceTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    private val standIns = StandIns.start()
    private val phone = "13800138000"

    @After
    fun stop() = standIns.stop()

    private fun AppDriver.check(vararg texts: String) = texts.forEach { assertTrue("$it in ${screen()}", waitFor(it)) }
    /**
     * Takes the first screen text containing IX and parses what follows it as the order id. It
     * throws if no such text is shown or the rest is not a number.
     */
    private fun AppDriver.orderId() = screen().first { it.contains("IX") }.substringAfter("IX").toLong()

    @Test
    fun planCheckedOutLandsOnItsOrderDetailWhoseStepsProgressOncePaid() {
        val app = AppDriver(rule).launch().apply { login(phone); check("<我>") }
        standIns.backend.addPoints(phone, 1000)
        app.steps("tap 我", "wait 1500", "tap 高级会员", "tap 千问 Plus 30M Token", "tap 智能体云主机 标准版 2核4G",
            "tap 立即下单（大模型 + 云主机）", "wait 1500", "tap 3个月 9折", "toggle 1")
        // 20 % of ¥237.60 at 10 points a yuan: 475 of the 1000 points, ¥47.50 off.
        app.check("原价", "¥264.00", "-¥26.40", "有效期 90 天", "余额 1000 积分，本单最多可用 475，抵 ¥47.50")
        app.step("tap 提交订单 ¥237.60")
        // Right after submitting, the order detail shows the points used, the unpaid status, the
        // queued deployment and the raw pending state.
        app.check("475 积分 / ¥47.50", "¥237.60", "待支付", "部署进度 排队中", "订单创建", "支付完成", "pending")
        rule.onNodeWithText("刷新二维码").performScrollTo().performClick()
        app.settle(1000)
        // Refreshing the QR code must bring in a link under /hermes/qr/ whose text ends in -1
        // within a second.
        assertTrue(app.screen().toString(), app.screen().any { "/hermes/qr/" in it && it.endsWith("-1") })
        // Paying on the backend moves deployment to 已部署 without a tap, and pending leaves the
        // screen. The paid status and time show only after 刷新.
        standIns.backend.markPaid(app.orderId())
        app.check("部署进度 已部署")
        assertFalse(app.screen().toString(), "pending" in app.screen())
        app.step("tap 刷新")
        app.check("已支付", "支付时间")
        // Back on 我 the tier label (not its key) shows, the owned bundle is renewed, no upgrade is offered.
        app.steps("back", "back")
        // 1000 points less the 475 used leaves 525, and the membership shows the 90 days just
        // bought.
        app.check("高级会员 · 90天", "积分 525", "立即续费（大模型 + 云主机）")
        assertFalse("升级" in app.screen())
    }

    @Test
    fun incrementOrderThenOrdersListWherePayStaysUnpaid() {
        val app = AppDriver(rule).launch().apply { login(phone); check("<我>") }
        standIns.backend.addPoints(phone, 1000)
        // Not pro: the pro increments are listed but cannot be opened.
        app.steps("tap 我", "wait 1500", "tap 增量扩容", "tap DeepSeek V4 Flash 20M Token", "tap 千问 10M Token")
        // The chosen increment can be bought for at most one month, priced at 9.90 on both
        // buttons.
        app.check("最多可购买 1 个月", "在线支付 ¥9.90", "Pay Now ¥9.90")
        app.step("tap Pay Now ¥9.90")
        app.check("订单详情", "千问 10M Token", "¥9.90", "待支付")
        app.steps("back", "back", "tap 我的订单")
        app.check("立即支付")
        app.steps("tap 立即支付", "wait 1500")
        app.check("待支付", "立即支付")
        assertFalse("已支付" in app.screen())
        // The pay sent pointsToUse: 20 % of ¥9.90 is 19 points, taken once the order is paid.
        standIns.backend.markPaid(app.orderId())
        app.step("back")
        // 1000 points less the 19 sent with the pay leaves 981.
        app.check("积分 981")
    }

    @Test
    fun fewerMonthsCapThePointsAlreadyChosen() {
        val app = AppDriver(rule).launch().apply { login(phone); check("<我>") }
        standIns.backend.addPoints(phone, 1000)
        // Builds the view model directly on the app instance and lets it load the product before
        // any months are chosen.
        val vm = IncrementCheckoutViewModel(IxvonoApp.instance).apply { init("model_qwen_10m", 3) }
        app.settle(1500)
        vm.selectMonths(3); vm.setPointsToUse(1000)
        // Asking for 1000 points over three months at 9.90 (29.70) is cut to the 59-point cap.
        assertEquals(59, vm.s.value.pointsToUse)
        // One month of ¥9.90 allows 19 points.
        vm.selectMonths(1)
        assertEquals(19, vm.s.value.pointsToUse)
    }
}
