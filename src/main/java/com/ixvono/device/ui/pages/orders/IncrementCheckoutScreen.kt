/*
 * Renders the checkout page for adding months to an already bought product, driven by the UiState
 * that IncrementCheckoutViewModel exposes. The screen starts loading through vm.init and collects
 * vm.s. It then picks one of three layouts: a spinner, a full-page error with retry, or a
 * scrolling form of cards. User actions go back to the view model as calls: selectMonths from the
 * stepper and quick-pick chips, setPointsToUse from the points switch, and submit from the pay
 * button, which receives onOrderCreated. The composables take every price, count and label from
 * the state snapshot and add only fallbacks, a chip filter and a minOf.
 */
package com.ixvono.device.ui.pages.orders

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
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
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.runtime.rememberUpdatedState
import androidx.lifecycle.viewmodel.compose.viewModel

/** 品牌主色。 */
private val BrandPrimary = Color(0xFF0D4A5A)
/**
 * Used for the monthly price, the payable amount and the inline error text under the pay button.
 */
private val PriceRed = Color(0xFFE53935)
/**
 * Background colour of the scrolling form area behind the cards.
 */
private val BgGray = Color(0xFFF2F4F7)

/**
 * 增购结算页 —— 为已购产品加购月数。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun IncrementCheckoutScreen(
    productCode: String,
    maxMonths: Int,
    onOrderCreated: (orderId: String) -> Unit = {},
    vm: IncrementCheckoutViewModel = viewModel(),
) {
    // Keyed on both arguments, so init runs after the first composition and again only if
    // productCode or maxMonths changes. Recompositions caused by state updates do not restart it,
    // and until it runs the screen shows the view model's initial state.
    LaunchedEffect(productCode, maxMonths) { vm.init(productCode, maxMonths) }
    // Each new value from vm.s recomposes the screen, and st is the snapshot every block below
    // reads.
    val st by vm.s.collectAsState()

    // Each branch applies the content padding pad first, so the spinner, the error and the gray
    // form all stay clear of the top bar.
    Scaffold(
        topBar = { TopAppBar(title = { Text("确认订单") }) },
    ) { pad ->
        when {
            // Loading is checked first, so the spinner replaces everything while isLoading is
            // true, even when a product is already in state.
            st.isLoading -> Box(
                Modifier.fillMaxSize().padding(pad),
                contentAlignment = Alignment.Center,
            ) { CircularProgressIndicator() }

            // The full-page error is used only while product is null. Once a product is loaded, an
            // error falls through to the form and is drawn under the pay button instead.
            st.errorMsg != null && st.product == null -> Box(
                Modifier.fillMaxSize().padding(pad),
                contentAlignment = Alignment.Center,
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    // errorMsg is read again through the delegated st, which the compiler does not
                    // smart-cast, so the elvis supplies a non-null String.
                    Text(
                        text = st.errorMsg ?: "加载失败",
                        color = Color.Gray,
                        fontSize = 14.sp,
                    )
                    Spacer(Modifier.height(12.dp))
                    // Retry calls init directly because the LaunchedEffect keys have not changed
                    // and it would not run again on its own.
                    Button(onClick = { vm.init(productCode, maxMonths) }) { Text("重试") }
                }
            }

            else -> Column(
                Modifier
                    .padding(pad)
                    .background(BgGray)
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(12.dp),
            ) {
                // 1. 已购套餐区块
                Card(
                    Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(10.dp),
                ) { ProductBlock(st) }
                Spacer(Modifier.height(12.dp))

                // 2. 加购选择区块
                Card(
                    Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(10.dp),
                ) { IncrementBlock(st, vm) }
                Spacer(Modifier.height(12.dp))

                // 3. 支付方式区块
                Card(
                    Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(10.dp),
                ) { PayChannelBlock(st) }
                Spacer(Modifier.height(12.dp))

                // 4. 余额抵扣区块（可选）
                if (st.pointsBalance > 0 && st.maxPoints > 0) {
                    // The points card appears only when both the balance and the order's point
                    // limit are positive. For example, a balance of 0 or a maxPoints of 0 hides
                    // the card together with its trailing spacer.
                    Card(
                        Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(10.dp),
                    ) { PointsBlock(vm, st) }
                    Spacer(Modifier.height(12.dp))
                }

                // 5. 时效说明（淡色小字）
                Text(
                    text = buildString {
                        // The month count is read from st on each recomposition, so this note
                        // follows the stepper and chip selection. For example, selecting 3 makes
                        // it read as an extension of 3 calendar months.
                        append("购买后立即生效，有效期从当前到期日顺延 ")
                        append(st.selectedMonths)
                        append(" 个自然月。")
                    },
                    modifier = Modifier.padding(horizontal = 4.dp),
                    color = Color.Gray,
                    fontSize = 12.sp,
                    lineHeight = 20.sp,
                )

                // 6. 提交按钮
                Spacer(Modifier.height(16.dp))
                // Disabled until the view model reports ready and while isPaying is true, which
                // blocks a second tap during an in-flight submit. onOrderCreated is passed
                // straight through to submit.
                Button(
                    onClick = { vm.submit(onOrderCreated) },
                    modifier = Modifier.fillMaxWidth().height(48.dp),
                    enabled = st.ready && !st.isPaying,
                    shape = RoundedCornerShape(24.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = BrandPrimary,
                        disabledContainerColor = Color(0xFFC7D4DA),
                    ),
                ) {
                    // totalPrice already holds two decimals, e.g. 12.5 renders as "Pay Now ¥12.50".
                    Text(
                        text = if (st.isPaying) "提交中..."
                            else "Pay Now ¥" + st.totalPrice,
                        color = Color.White,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }

                // A message is drawn here only when st.ready is true.
                st.errorMsg?.let { msg ->
                    if (st.ready) {
                        Spacer(Modifier.height(8.dp))
                        Text(
                            text = msg,
                            modifier = Modifier.padding(horizontal = 4.dp),
                            color = PriceRed,
                            fontSize = 12.sp,
                        )
                    }
                }
            }
        }
    }
}

/** 已购套餐：名称、类型与月价 */
@Composable
private fun ProductBlock(st: IncrementCheckoutViewModel.UiState) {
    Column(Modifier.padding(16.dp)) {
        // Falls back to productCode for the title whenever product is null, for example when the
        // form shows before a product is loaded.
        Text(st.product?.name ?: st.productCode, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, color = Color(0xFF222222))
        Spacer(Modifier.height(4.dp))
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            Text(st.typeLabel, fontSize = 12.sp, color = Color.Gray)
            // priceYuan is interpolated as is, and without a product the price reads as a dash per
            // month.
            Text("¥${st.product?.priceYuan ?: "—"}/月", fontSize = 14.sp, color = PriceRed, fontWeight = FontWeight.Medium)
        }
    }
}

/** 支付方式与应付金额 */
@Composable
private fun PayChannelBlock(st: IncrementCheckoutViewModel.UiState) {
    Row(Modifier.fillMaxWidth().padding(16.dp), horizontalArrangement = Arrangement.SpaceBetween) {
        Text("支付方式", fontSize = 14.sp, fontWeight = FontWeight.SemiBold, color = Color(0xFF222222))
        // Shows the same totalPrice value as the pay button, so both change together with state.
        Text("在线支付 ¥${st.totalPrice}", fontSize = 14.sp, color = PriceRed)
    }
}

/** 积分抵扣：最多总价的 20%，10 积分抵 1 元（上限在 VM 里校正） */
@Composable
internal fun PointsRow(balance: Int, maxPoints: Int, pointsToUse: Int, discountYuan: String, onUse: (Int) -> Unit) {
    // Stateless row: every value comes in as an argument and the only output is onUse. Because it
    // is internal rather than private, other code in the module can also use it.
    Row(Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text("积分抵扣", fontSize = 14.sp, fontWeight = FontWeight.SemiBold, color = Color(0xFF222222))
            // The quota shown is the smaller of balance and maxPoints; for example, a balance of
            // 300 with maxPoints 120 shows 120. The discount suffix appears only when pointsToUse
            // is positive.
            Text("余额 $balance 积分，本单最多可用 ${minOf(balance, maxPoints)}" + if (pointsToUse > 0) "，抵 ¥$discountYuan" else "",
                fontSize = 12.sp, color = Color.Gray)
        }
        // The switch shows on whenever pointsToUse is positive. Turning it on passes the whole
        // balance to onUse, turning it off passes 0, and any capping is left to the receiver.
        Switch(checked = pointsToUse > 0, onCheckedChange = { onUse(if (it) balance else 0) })
    }
}

/**
 * Adapts UiState to PointsRow and wires the switch directly to setPointsToUse.
 */
@Composable
private fun PointsBlock(vm: IncrementCheckoutViewModel, st: IncrementCheckoutViewModel.UiState) =
    PointsRow(st.pointsBalance, st.maxPoints, st.pointsToUse, st.pointsDiscountYuan, vm::setPointsToUse)

/**
 * Stepper plus quick-pick chips for the month count. Every change is requested through
 * selectMonths, and nothing here edits state directly.
 */
@Composable
private fun IncrementBlock(
    st: IncrementCheckoutViewModel.UiState,
    viewModel: IncrementCheckoutViewModel,
) {
    // The click lambdas below read state.value, the latest state, when they run.
    val state = rememberUpdatedState(st)
    Column(
        modifier = Modifier.padding(16.dp),
    ) {
        Text(
            "\u8d2d\u4e70\u6708\u6570",
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
            color = Color(0xFF222222),
        )
        Spacer(Modifier.height(4.dp))
        // The upper bound comes from the state's maxMonths, the same value that gates the plus
        // button and filters the chips.
        Text(
            "\u6700\u591a\u53ef\u8d2d\u4e70 ${state.value.maxMonths} \u4e2a\u6708",
            fontSize = 12.sp,
            color = Color.Gray,
        )
        Spacer(Modifier.height(12.dp))

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            val stepButtonShape = RoundedCornerShape(8.dp)

            // Minus is disabled at 1, so the stepper never requests fewer than one month. For
            // example, at 2 it sends selectMonths(1) and then disables itself.
            OutlinedButton(
                onClick = { viewModel.selectMonths(state.value.selectedMonths - 1) },
                modifier = Modifier.size(40.dp),
                enabled = state.value.selectedMonths > 1,
                shape = stepButtonShape,
                contentPadding = PaddingValues(0.dp),
            ) { Text("−", fontSize = 18.sp, color = BrandPrimary) }

            // Read-only display of the current count, weighted to fill the space between the two
            // 40 dp buttons.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .height(40.dp)
                    .border(1.dp, Color(0xFFE5E7EB), RoundedCornerShape(8.dp))
                    .background(Color.White, RoundedCornerShape(8.dp)),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    "${state.value.selectedMonths} \u4e2a\u6708",
                    fontSize = 16.sp,
                    color = BrandPrimary,
                    fontWeight = FontWeight.Medium,
                )
            }

            // Plus is disabled once selectedMonths reaches maxMonths. For example, with maxMonths
            // 5 and 5 selected, it cannot request 6.
            OutlinedButton(
                onClick = { viewModel.selectMonths(state.value.selectedMonths + 1) },
                modifier = Modifier.size(40.dp),
                enabled = state.value.selectedMonths < state.value.maxMonths,
                shape = stepButtonShape,
                contentPadding = PaddingValues(0.dp),
            ) { Text("+", fontSize = 18.sp, color = BrandPrimary) }
        }

        Spacer(Modifier.height(10.dp))

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Quick-pick options, limited to the allowed maximum
            listOf(1, 3, 6, 12)
                .filter { it <= state.value.maxMonths }
                .forEach { m ->
                    val sel = state.value.selectedMonths == m
                    // Each chip sends its fixed value, so a tap can jump several months at once;
                    // with maxMonths 5, the filter leaves only 1 and 3. Only a chip equal to
                    // selectedMonths is highlighted, so a count of 2 from the stepper highlights
                    // none.
                    Surface(
                        modifier = Modifier.clickable { viewModel.selectMonths(m) },
                        shape = RoundedCornerShape(16.dp),
                        color = if (sel) BrandPrimary else Color(0xFFE5E7EB),
                    ) {
                        Text(
                            "$m \u4e2a\u6708",
                            modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                            fontSize = 12.sp,
                            color = if (sel) Color.White else Color(0xFF4A4040),
                        )
                    }
                }
        }
    }
}
