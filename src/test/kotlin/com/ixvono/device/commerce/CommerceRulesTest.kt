/*
 * Checks the UI-state rules of the settings and checkout view models with fixed products, so no
 * screen or backend is involved. The products are built once and wrapped in subscriptions by sub,
 * which sets both ids to the product id.
 */
package com.ixvono.device.commerce

import com.ixvono.device.data.api.Product
import com.ixvono.device.data.api.ProductAttrs
import com.ixvono.device.data.api.Subscription
import com.ixvono.device.ui.pages.orders.CheckoutViewModel
import com.ixvono.device.ui.pages.orders.IncrementCheckoutViewModel
import com.ixvono.device.ui.pages.settings.SettingsViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The membership, period and points rules the commerce screens rest on. */
class CommerceRulesTest {
    private val basicPlan = Product(1, "model_qwen_10m", type = "model_plan", priceYuan = "9.90", attrs = ProductAttrs("basic"))
    private val proPlan = Product(2, "model_qwen_plus_30m", type = "model_plan", priceYuan = "49.00", attrs = ProductAttrs("pro"))
    private val proIncrement = Product(3, "model_deepseek_v4_flash", type = "token_plan", attrs = ProductAttrs("pro"))
    private val host = Product(4, "host_standard", type = "cloud_host", priceYuan = "39.00")

    /**
     * By default a subscription is active, with the given days left.
     */
    private fun sub(p: Product, days: Int, status: String = "active") = Subscription(p.id, p.id, p, status, days)

    @Test
    fun tierComesFromValidSubscriptionsAndGatesIncrements() {
        fun tier(vararg subs: Subscription) = SettingsViewModel.UiState(subscriptions = subs.toList())
        // A basic plan plus an active host with days left gives the 高级会员 label, 40 remaining days
        // (the host's) and the host's code. It opens pro increments but not basic ones.
        val pro = tier(sub(basicPlan, 200), sub(host, 40))
        assertEquals("高级会员", pro.tierLabel)
        assertEquals(40, pro.memberRemainingDays)
        assertEquals("host_standard", pro.ownedHostCode)
        assertTrue(pro.isIncrementAvailable(proIncrement))
        assertFalse(pro.isIncrementAvailable(basicPlan))
        // A host with no days left, or not active, makes nobody pro.
        val basic = tier(sub(basicPlan, 200), sub(host, 0), sub(host, 9, "expired"))
        assertEquals("basic" to "基础会员", basic.membershipTier to basic.tierLabel)
        assertEquals(200, basic.memberRemainingDays)
        assertTrue(basic.isIncrementAvailable(basicPlan))
        assertFalse(basic.isIncrementAvailable(proIncrement))
        // A pro plan alone, without a host, yields an empty tier key. With no subscriptions at
        // all, no product is an available increment.
        assertEquals("", tier(sub(proPlan, 30)).membershipTier)
        assertFalse(tier().isIncrementAvailable(host))
    }

    @Test
    fun periodTotalsAndThePointsCap() {
        fun checkout(period: String, points: Int = 0) =
            CheckoutViewModel.UiState(modelProduct = proPlan, hostProduct = host, period = period, pointsToUse = points)
        val month = checkout("monthly")
        // Monthly is 49.00 + 39.00 = 88.00 with nothing saved. At 10 points a yuan, 20 % of 88.00
        // caps points at 176.
        assertEquals(listOf("88.00", "0.00", 30, 176), listOf(month.finalTotal, month.saved, month.periodDays, month.maxPoints))
        // Quarterly is 88.00 × 3 = 264.00 less 10 %, giving 237.60 with 26.40 saved. The model
        // part is 49.00 × 3 × 0.9 = 132.30. 20 % of 237.60 is 475.2 points, cut to 475, which are
        // worth 47.50.
        val quarter = checkout("quarterly", 475)
        assertEquals(listOf("237.60", "26.40", "132.30", 90, 475, "47.50"),
            listOf(quarter.finalTotal, quarter.saved, quarter.modelDiscounted, quarter.periodDays, quarter.maxPoints, quarter.pointsDiscountYuan))
        val year = checkout("yearly")
        // Yearly is 88.00 × 12 = 1056.00 less 20 %, giving 844.80 and a cap of 1689 points (1689.6
        // cut down). An unknown period is priced as monthly.
        assertEquals(listOf("844.80", "1056.00", 365, 1689), listOf(year.finalTotal, year.originalTotal, year.periodDays, year.maxPoints))
        assertEquals("88.00", checkout("weekly").finalTotal)
        // Three months at 9.90 total 29.70 and cap points at 59. Three exceeds maxMonths 2, so the
        // state is not ready.
        val increment = IncrementCheckoutViewModel.UiState(maxMonths = 2, product = basicPlan, selectedMonths = 3)
        assertEquals("29.70" to 59, increment.totalPrice to increment.maxPoints)
        assertFalse(increment.ready)
    }
}
