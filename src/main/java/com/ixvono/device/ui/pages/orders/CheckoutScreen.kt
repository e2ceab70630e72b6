/*
 * Renders the checkout for a model plan plus a host, driven by the state flow s of
 * CheckoutViewModel. On first composition, and whenever either code changes, initCheckout starts
 * loading. The screen then shows a spinner, an error with a retry, or the order form. Retrying,
 * choosing a period, setting points and submitting are all passed to the view model. Prices and
 * totals are read from its state rather than computed here, and the submit button stays disabled
 * while isPaying is true.
 */
package com.ixvono.device.ui.pages.orders

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel

/**
 * BrandPrimary colours the selected period chip and the submit button; PriceRed colours price
 * values and the error text below the button.
 */
private val BrandPrimary = Color(0xFF0D4A5A)
private val PriceRed = Color(0xFFE53935)
private val BgGray = Color(0xFFF2F4F7)

/**
 * 高级会员下单页：大模型套餐 + 智能体云主机，选购买周期、积分抵扣后提交组合订单。
 * modelCode / hostCode 来自路由参数；onNavigate 收到新订单的 id。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CheckoutScreen(
    modelCode: String,
    hostCode: String,
    onNavigate: (String) -> Unit,
    vm: CheckoutViewModel = viewModel(),
) {
    // Keyed on both codes, so a new model or host code restarts loading; the retry button below
    // calls vm.init directly instead.
    LaunchedEffect(modelCode, hostCode) { initCheckout(vm, modelCode, hostCode) }
    val st by vm.s.collectAsState()

    Scaffold(topBar = { TopAppBar(title = { Text("确认订单") }) }) { pad ->
        when {
            // Loading is checked before anything else, so ready and errorMsg are not looked at
            // until it clears.
            st.isLoading -> Box(Modifier.fillMaxSize().padding(pad), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
            // Both products must be found to order; otherwise only the error and a retry show.
            !st.ready -> Box(Modifier.fillMaxSize().padding(pad), contentAlignment = Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    // When errorMsg is null, a fixed not-found text stands in.
                    Text(st.errorMsg ?: "套餐不存在", color = Color.Gray, fontSize = 14.sp)
                    Spacer(Modifier.height(12.dp))
                    Button(onClick = { vm.init(modelCode, hostCode) }) { Text("重试") }
                }
            }
            else -> Column(
                Modifier.padding(pad).background(BgGray).fillMaxSize()
                    .verticalScroll(rememberScrollState()).padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Card(Modifier.fillMaxWidth(), shape = RoundedCornerShape(10.dp)) {
                    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Text("套餐内容", fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                        // A product missing from state falls back to its raw code as the label;
                        // the discounted prices come straight from state.
                        PriceLine(st.modelProduct?.name ?: st.modelCode, "¥${st.modelDiscounted}")
                        PriceLine(st.hostProduct?.name ?: st.hostCode, "¥${st.hostDiscounted}")
                    }
                }
                Card(Modifier.fillMaxWidth(), shape = RoundedCornerShape(10.dp)) {
                    Column(Modifier.padding(16.dp)) {
                        Text("购买周期", fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                        Spacer(Modifier.height(8.dp))
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // There is one chip per PERIODS entry, and a chip counts as selected
                            // when its key equals st.period; tapping it only asks the view model
                            // to change the period.
                            PERIODS.forEach { p ->
                                val sel = st.period == p.key
                                // The discount tag comes from rate: 0.85 gives "8.5", shown as "
                                // 8.5折"; 0.9 gives "9.0", trimmed to " 9折"; a rate of 1.0 or more
                                // gives no tag.
                                val off = if (p.rate < 1.0) " ${"%.1f".format(p.rate * 10).removeSuffix(".0")}折" else ""
                                Surface(
                                    modifier = Modifier.clickable { vm.selectPeriod(p.key) },
                                    shape = RoundedCornerShape(16.dp),
                                    color = if (sel) BrandPrimary else Color(0xFFE5E7EB),
                                ) {
                                    Text("${p.months}个月$off", modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                                        fontSize = 12.sp, color = if (sel) Color.White else Color(0xFF4A4040))
                                }
                            }
                        }
                        Spacer(Modifier.height(6.dp))
                        // periodDays comes from state, so it follows whichever period the view
                        // model has applied.
                        Text("有效期 ${st.periodDays} 天", fontSize = 12.sp, color = Color.Gray)
                    }
                }
                // The points card appears only when the user has points and the order allows some;
                // PointsRow reports changes through vm::setPointsToUse.
                if (st.pointsBalance > 0 && st.maxPoints > 0) {
                    Card(Modifier.fillMaxWidth(), shape = RoundedCornerShape(10.dp)) {
                        PointsRow(st.pointsBalance, st.maxPoints, st.pointsToUse, st.pointsDiscountYuan, vm::setPointsToUse)
                    }
                }
                Card(Modifier.fillMaxWidth(), shape = RoundedCornerShape(10.dp)) {
                    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        // The breakdown is shown as stored in state: the original total, then the
                        // period saving and, only when points are used, the points discount, each
                        // with a leading minus.
                        PriceLine("原价", "¥${st.originalTotal}")
                        PriceLine("周期优惠", "-¥${st.saved}")
                        if (st.pointsToUse > 0) PriceLine("积分抵扣", "-¥${st.pointsDiscountYuan}")
                    }
                }
                // The button is disabled while isPaying, so repeated taps during submission do
                // nothing; otherwise its label shows finalTotal.
                Button(
                    onClick = { vm.submit(onNavigate) },
                    modifier = Modifier.fillMaxWidth().height(48.dp),
                    enabled = !st.isPaying,
                    shape = RoundedCornerShape(24.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = BrandPrimary, disabledContainerColor = Color(0xFFC7D4DA)),
                ) {
                    Text(if (st.isPaying) "提交中..." else "提交订单 ¥${st.finalTotal}", color = Color.White,
                        fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                }
                // Any errorMsg present while the form is ready shows here in red, under the
                // button.
                st.errorMsg?.let { Text(it, color = PriceRed, fontSize = 12.sp) }
            }
        }
    }
}

/**
 * Puts the label on the left and the red value on the right, spread across the full width.
 */
@Composable
private fun PriceLine(label: String, value: String) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(label, fontSize = 13.sp, color = Color.DarkGray)
        Text(value, fontSize = 13.sp, color = PriceRed)
    }
}
